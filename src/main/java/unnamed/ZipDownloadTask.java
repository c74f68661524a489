/*
 * Runs one download as an AsyncTask. onPreExecute shows the dialog on the main thread,
 * doInBackground copies the response body of the first URL into zipPath, and onPostExecute hands
 * the result to the listener. Only the first element of urls is used.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a pack's zip to zipPath behind the shared progress dialog, then hands the file to the
 * listener on the main thread; on failure the dialog is dismissed, the partial file removed and
 * null handed on.
 */
public class ZipDownloadTask extends AsyncTask<String, Void, File> {

    public interface DownloadCompleteListener {
        void onDownloadComplete(Activity activity, File file);
    }

    private final String zipPath;
    private final Activity activity;
    private final DownloadCompleteListener listener;

    public ZipDownloadTask(String zipPath, Activity activity, DownloadCompleteListener listener) {
        this.zipPath = zipPath;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        PackPreferences.showProgressDialog(activity, "Downloading Stickers, please wait...");
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = new File(zipPath);
        try {
            // Any exception, such as a malformed URL, an HTTP error or a failed write, lands in
            // the catch below.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // An error status throws from getInputStream, before the file is opened.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // The file is returned only after both streams are closed, so the listener gets a
                // complete file.
                return file;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Removes whatever part was written; if the file was never created, delete just
            // returns false.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // On success the dialog is not dismissed here, so it is still showing when the listener
        // runs.
        if (file == null) {
            PackPreferences.dismissProgressDialog();
        }
        listener.onDownloadComplete(activity, file);
    }
}
