/**
 * Runs the comic download for the comic screen: one HttpDownloader thread at a time, the newest
 * being activeThread, and hands its result to GameView.setMenuData.
 */
final class DownloadManager {
    /** Only this thread may deliver; a newer download, or null, silences the others. */
    static volatile HttpDownloader activeThread;
    /** Set by HttpDownloader when Connector.open fails; that thread delivers nothing. */
    static volatile boolean failed;
    /** Milliseconds without data; HttpDownloader sets it to 0 on every chunk. */
    static volatile int idleTime;

    volatile boolean running;
    private GameView host;

    DownloadManager(GameView host) {
        this.host = host;
    }

    void start(String url) {
        HttpDownloader downloader = new HttpDownloader();

        downloader.manager = this;
        downloader.url = url;
        failed = false;
        idleTime = 0;
        activeThread = downloader;
        downloader.start();
    }

    /**
     * Counts delta into idleTime and reports whether the download failed. A download that brings
     * no data for 20 s is dropped as failed.
     */
    boolean hasFailed(int delta) {
        idleTime += delta;
        if (idleTime > 20000) {
            activeThread = null;
            failed = true;
        }
        return failed;
    }

    /** The code is the HTTP status, or -9, -11 or -12 for a download that broke off. */
    void onDownloadFinished(int code, byte[] data) {
        host.setMenuData(code, data);
    }
}
