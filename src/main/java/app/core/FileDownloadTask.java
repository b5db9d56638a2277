/*
 * Downloads a URL to a file on a background thread, encrypting the bytes on the way to disk when a
 * cipher is given. doInBackground runs the download and records success; onPostExecute then passes
 * that boolean to onDone on the UI thread, while onProgress, if set, receives {chunk size, bytes
 * so far, content length} during the copy.
 */
package app.core;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class FileDownloadTask extends AsyncTask<Void, Void, Void> {

    private final String url;
    private final File file;
    private final Cipher cipher;
    private final ResultCallback onDone;
    private final ResultCallback onProgress;
    private boolean succeeded = false;
    /**
     * Starts at -1 so the first chunk is reported even at 0%: floor(0.4) = 0 exceeds floor(-1) =
     * -1.
     */
    private double lastPercent = -1;

    public FileDownloadTask(String url, File file, Cipher cipher, ResultCallback onDone, ResultCallback onProgress) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("You need to supply a url to a clear file to download and encrypt, or modify the code to use a local encrypted file");
        }

        this.url = url;
        this.file = file;
        this.cipher = cipher;
        this.onDone = onDone;
        this.onProgress = onProgress;
    }

    private void download() throws IOException {
        URL server = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) server.openConnection();
        connection.connect();

        int response = connection.getResponseCode();
        if (response != HttpURLConnection.HTTP_OK) {
            String message = "server error: " + response + ", " + connection.getResponseMessage();
            throw new IOException(message);
        }

        // Queried only when progress is reported; it is -1 when the server sends no length.
        int fileLength = onProgress != null ? connection.getContentLength() : 0;

        InputStream input = connection.getInputStream();
        FileOutputStream fileOutput = new FileOutputStream(file);
        // Writing through the CipherOutputStream encrypts each chunk; closing it below flushes the
        // cipher's final output and also closes the file stream.
        CipherOutputStream cipherOutput = cipher != null ? new CipherOutputStream(fileOutput, cipher) : null;
        byte[] buffer = new byte[1024 * 1024];

        int count;
        int progress = 0;
        while ((count = input.read(buffer)) != -1) {
            if (cipherOutput != null) {
                cipherOutput.write(buffer, 0, count);
            } else {
                fileOutput.write(buffer, 0, count);
            }

            if (onProgress != null) {
                progress += count;
                int[] progressUpdate = new int[] {count, progress, fileLength};

                double percent = progress * 100.0 / fileLength;
                // Reports only when the whole percent rises: 12.3 to 12.9 is skipped, 12.9 to 13.1
                // is reported.
                // With no reported length (-1), every chunk is reported.
                boolean shouldUpdate = fileLength <= 0 || percent != lastPercent && Math.floor(percent) > Math.floor(lastPercent);

                if (shouldUpdate) {
                    lastPercent = percent;
                    onProgress.onDone(progressUpdate);
                }
            }
        }

        input.close();
        lastPercent = -1;

        if (cipherOutput != null) {
            cipherOutput.close();
        } else {
            fileOutput.close();
        }

        connection.disconnect();
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            download();
            succeeded = true;
        } catch(Exception e) {
            e.printStackTrace();
            succeeded = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // Runs on the UI thread; onDone has no null check, so callers must supply it.
        onDone.onDone(succeeded);
    }
}
