/**
 * Turns the key state held by the GameCanvas behind source into two bit masks, held and newly
 * pressed, which callers test with isHeld and isPressed. processKeys rebuilds both masks from its
 * fixed key-to-bit table, then latches so later calls gather no new presses until invalidate or
 * reset clears the latch; reset also clears the canvas's own key state. Every method that reads
 * keys casts source to GameCanvas, so a source of another type fails with ClassCastException.
 */
public class FlagTracker {
    private GameBase source = null;
    private int heldKeys;
    private int pressedKeys;
    private boolean pressedLatched;

    public FlagTracker(GameBase src) {
        source = src;
    }

    void reset() {
        ((GameCanvas)source).resetKeys();
        heldKeys = 0;
        pressedKeys = 0;
        pressedLatched = false;
    }

    /**
     * Reads the canvas directly rather than the masks, so it needs no processKeys call first: true
     * only when some key was pressed and none of keys 9, 15 or 4 was.
     */
    final boolean canProceed() {
        GameCanvas inst = (GameCanvas)source;
        if (!inst.anyKeyPressed()) return false;
        if (inst.wasKeyPressed((byte)9)) return false;
        if (inst.wasKeyPressed((byte)15)) return false;
        if (inst.wasKeyPressed((byte)4)) return false;
        return true;
    }

    /**
     * A flag with several bits set counts as pressed when any one of those bits is set; isHeld
     * works the same way.
     */
    final boolean isPressed(int flag) {
        if ((pressedKeys & flag) != 0) return true;
        return false;
    }

    final boolean isHeld(int flag) {
        if ((heldKeys & flag) != 0) return true;
        return false;
    }

    /**
     * heldKeys takes the bit on every call, pressedKeys only while pressedLatched is false.
     */
    private final void updateFlag(int bit, byte keyId) {
        if (((GameCanvas)source).isKeyHeld(keyId)) heldKeys |= bit;
        if (pressedLatched) return;
        if (((GameCanvas)source).wasKeyPressed(keyId)) pressedKeys |= bit;
    }

    final void invalidate() {
        pressedLatched = false;
    }

    /**
     * After the first run, pressedLatched stays true, so a repeat call leaves pressedKeys at zero until
     * invalidate or reset clears it.
     */
    final void processKeys() {
        heldKeys = 0;
        pressedKeys = 0;

        updateFlag(131072, (byte)1);
        updateFlag(524288, (byte)2);
        updateFlag(1048576, (byte)5);
        updateFlag(262144, (byte)6);
        updateFlag(2097152, (byte)8);

        updateFlag(32, (byte)16);
        updateFlag(64, (byte)17);
        updateFlag(128, (byte)18);
        updateFlag(256, (byte)19);
        updateFlag(512, (byte)20);
        updateFlag(1024, (byte)21);
        updateFlag(2048, (byte)22);
        updateFlag(4096, (byte)23);
        updateFlag(8192, (byte)24);
        updateFlag(16384, (byte)25);

        updateFlag(32768, (byte)10);
        updateFlag(65536, (byte)3);

        // Keys 4 and 15 share one bit, so the masks cannot tell them apart.
        updateFlag(16777216, (byte)4);
        updateFlag(16777216, (byte)15);

        updateFlag(4194304, (byte)27);

        updateFlag(8388608, (byte)29);

        pressedLatched = true;
    }
}
