import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * A GameCanvas on MicroEmulator's headless emulator: the default device, record stores in memory.
 * It records the lifecycle events and ticks it gets.
 */
class TestHost extends GameCanvas {
    final List<Integer> events = new ArrayList<>();
    volatile int ticks;

    private TestHost(MIDlet midlet) {
        super(midlet);
    }

    static synchronized TestHost create() {
        if (MIDletBridge.getMicroEmulator() == null) {
            new Headless(); // its Common registers itself as the emulator
            List<String> args = new ArrayList<>(List.of("--rms", "memory"));
            ((Common) MIDletBridge.getMicroEmulator()).initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return new TestHost(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        });
    }

    public void handleEvent(int type) {
        events.add(type);
        super.handleEvent(type);
    }

    void tick() {
        ticks++;
    }

    protected void paint(Graphics g) {
    }
}
