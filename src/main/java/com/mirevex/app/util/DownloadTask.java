/*
 * Runs in AsyncTask's order: onPreExecute shows an indeterminate progress dialog on the main
 * thread, doInBackground fetches only the first URL passed to execute and writes it to disk,
 * onProgressUpdate turns the dialog into a percent bar, and onPostExecute dismisses it and picks a
 * toast from the returned string. That string is either a file path or one of two sentinels, and
 * all three steps agree on it.
 */
package com.mirevex.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mirevex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the URL it is executed with into the Downloads folder of FileUtils' storage folder,
 * showing a progress dialog, and tells the outcome with a toast.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Raw JSON object text of extra request headers; empty or null sends none.
     */
    private String headers;
    private String userAgent;
    private ProgressDialog progressDialog;

    public DownloadTask(Context context, String headers, String userAgent) {
        this.context = context;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.downloadservice_ContentText));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss the dialog; only onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns the saved file's path, "nostorage" when there is no storage folder, or "error".
     */
    @Override
    protected String doInBackground(String... urls) {
        String storageDir = FileUtils.getStorageDir(context);
        // FileUtils reports failure as the text "error"; a failure of either folder gives the same
        // no-storage toast.
        if (storageDir.equals("error")) {
            return "nostorage";
        }
        String downloadsDir = FileUtils.getSubdirectory(storageDir, "Downloads");
        if (downloadsDir.equals("error")) {
            return "nostorage";
        }
        File file = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.equals("")) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonHeaders = new JSONObject(headers);
                    for (int i = 0; i < jsonHeaders.length(); i++) {
                        // As elsewhere, Range and User-Agent keys are left out.
                        if (!jsonHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range")
                                && !jsonHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            connection.setRequestProperty(jsonHeaders.names().getString(i), jsonHeaders.get(jsonHeaders.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int responseCode = connection.getResponseCode();
            // Both 200 and 206 are accepted; any other status returns before a file is created.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                return "error";
            }
            // The name comes from Content-Disposition, the content type or the URL; an existing
            // file of that name is overwritten.
            String fileName = URLUtil.guessFileName(urls[0], connection.getHeaderField("Content-Disposition"), connection.getContentType());
            file = new File(downloadsDir + "/" + fileName);
            int fileSize = connection.getContentLength();
            InputStream inputStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            // A long, so total * 100 cannot overflow: 512 KiB of a 2 MiB file gives 524288 * 100 /
            // 2097152 = 25 percent.
            long total = 0;
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                total += bytesRead;
                // Without a Content-Length the dialog stays indeterminate.
                if (fileSize > 0) {
                    publishProgress((int) (total * 100 / fileSize));
                }
            }
            outputStream.close();
            inputStream.close();
            // The absolute path is the success value, and onPostExecute shows it in the toast.
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file is not kept.
            if (file != null) {
                file.delete();
            }
            return "error";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The first update switches the dialog from indeterminate to a 0 to 100 bar; later updates
        // only move it.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        // The sentinels are tested first, and any other value is taken as the saved path.
        if (result.equals("nostorage")) {
            Toast.makeText(context, context.getString(R.string.downloadservice_NoSdCard), Toast.LENGTH_LONG).show();
        } else if (result.equals("error")) {
            Toast.makeText(context, context.getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.downloadservice_DownloadComplete) + "\n" + result, Toast.LENGTH_LONG).show();
        }
    }
}
