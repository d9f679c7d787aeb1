/*
 * Runs each download as a task on a shared pool of daemon threads and buffers the whole body in
 * memory. It then posts the outcome to the main looper, where the listener is skipped if cancel
 * has been called by then. Each instance keeps its task's future so cancel can also stop the work.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads one URL off the main thread and tells its listener on the main thread, unless
 * cancelled first. Success means an HTTP 2xx answer; the data is null on failure.
 */
public class GenURLConnection {
    /**
     * The pool grows threads as needed and reuses idle ones; daemon threads do not keep the
     * process from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "GenURLConnection");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnDownloadCompleteListener {
        void onDownloadComplete(String identifier, boolean success, byte[] data);
    }

    private final String identifier;
    private final OnDownloadCompleteListener listener;
    /**
     * This is written by cancel and read in the main-thread delivery, so volatile makes the write
     * visible there.
     */
    private volatile boolean cancelled;
    private Future<?> task;

    public GenURLConnection(String identifier, OnDownloadCompleteListener listener) {
        this.identifier = identifier;
        this.listener = listener;
    }

    /** Downloads urls[0]. */
    public void execute(String... urls) {
        task = executor.submit(() -> {
            byte[] data = download(urls[0]);
            mainHandler.post(() -> {
                // The flag is checked when the result is delivered, so a cancel after the download
                // ended but before this runs still silences the listener.
                if (!cancelled) {
                    listener.onDownloadComplete(identifier, data != null, data);
                }
            });
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 304 / 100
            // = 3 fails.
            if (connection.getResponseCode() / 100 != 2) {
                Log.w("URL Connection: %s answered %d", url, connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.w("URL Connection: %s failed: %s", url, e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
