/*
 * Downloads one HTTP resource on a background thread and passes the status code and body to the
 * DownloadManager's onDownloadFinished. run connects, reads the body in bounded chunks when a
 * Content-Length is known or byte by byte otherwise, and reports only while the static
 * activeThread still points at this thread, so replacing activeThread stops the reading loops and
 * suppresses the callback. The manager's running flag is set at the start of run and cleared at
 * its end, after the streams are closed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends Thread {
    DownloadManager manager;
    String url;
    String label;
    volatile byte[] data;
    private volatile int contentLength = -1;
    private volatile int bytesRead;
    private volatile HttpConnection connection;
    private volatile InputStream inputStream;

    @Override
    public final void run() {
        // Set to -9 before connecting, -11 after the request method is set, and -12 for a 200
        // until the body is read; if something throws, the last value set is the one reported.
        int responseCode = -9;
        byte[] result = null;
        try {
            this.manager.running = true;
            if (DownloadManager.activeThread != this) {
                throw new Exception();
            }
            try {
                this.connection = (HttpConnection) Connector.open(this.url, Connector.READ, true);
            } catch (Exception e) {
                // The connection stays null here, so the next call throws and the outer catch ends
                // the run without a callback, since activeThread is now cleared.
                DownloadManager.failed = true;
                DownloadManager.activeThread = null;
            }
            this.connection.setRequestMethod("GET");
            responseCode = -11;
            int httpCode = this.connection.getResponseCode();
            // A 200 is only reported once the body has been read completely.
            responseCode = httpCode == 200 ? -12 : httpCode;
            this.inputStream = this.connection.openInputStream();
            this.contentLength = -1;
            String cl = this.connection.getHeaderField("Content-Length");
            try {
                if (cl != null) {
                    // A malformed header is ignored, which leaves -1 and selects the byte-by-byte
                    // loop.
                    this.contentLength = Integer.parseInt(cl.trim());
                }
            } catch (Throwable th) {
            }
            if (DownloadManager.activeThread != this) {
                throw new Exception();
            } else if (this.contentLength > 0) {
                byte[] chunk = new byte[512];
                ByteArrayOutputStream body = new ByteArrayOutputStream(1024);
                while (DownloadManager.activeThread == this && this.bytesRead < this.contentLength) {
                    // Never reads past the declared length, e.g. with length 1300 after 1024
                    // bytes, min(512, 276) reads 276.
                    int len = Math.min(chunk.length, this.contentLength - this.bytesRead);
                    int read = this.inputStream.read(chunk, 0, len);
                    if (read == -1) {
                        break;
                    }
                    body.write(chunk, 0, read);
                    this.bytesRead += read;
                    DownloadManager.idleTime = 0;
                    try {
                        Thread.sleep(25L);
                    } catch (InterruptedException e3) {
                    }
                }
                result = body.toByteArray();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                while (true) {
                    if (DownloadManager.activeThread != this) {
                        break;
                    }
                    int b = this.inputStream.read();
                    if (b == -1) {
                        break;
                    }
                    baos.write(b);
                    this.bytesRead = baos.size();
                }
                result = baos.toByteArray();
            }
            responseCode = httpCode;
        } catch (Throwable th2) {
            // Marks the failure, and result may still be null when the callback runs.
            this.bytesRead = -1;
        }
        try {
            if (DownloadManager.activeThread == this) {
                this.manager.onDownloadFinished(responseCode, result);
            }
        } catch (Throwable th3) {
        }
        closeStreams();
        this.manager.running = false;
    }

    /**
     * Clearing each field after closing it means a repeated call does nothing.
     */
    private synchronized void closeStreams() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        } catch (Throwable th) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable th2) {
        }
    }

    HttpDownloader() {
    }
}
