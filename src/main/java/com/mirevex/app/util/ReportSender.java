/*
 * Sends a status report for a media item to the URL stored under "ReportServerUrl" in the "DB"
 * preferences. It uses HttpClient.request on a new background thread, so the caller is not blocked
 * by the network call. The reply and any failure are discarded.
 */
package com.mirevex.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;

public class ReportSender {
    public static void sendReport(final Context context, final long deviceNo, final String deviceHash, final String mediaNo, final String status, final String message) {
        final SharedPreferences sPref = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        final String reportUrl = sPref.getString("ReportServerUrl", "");
        // With no configured URL or no network the report is dropped silently, with no retry or
        // queueing.
        if (!reportUrl.equals("") && Utils.isNetworkConnected(context)) {
            // A new thread is started per report, since HttpClient.request blocks for the whole
            // round trip.
            new Thread(new Runnable() {
                public void run() {
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("DeviceNo", String.valueOf(deviceNo));
                    postParams.put("DeviceHash", deviceHash);
                    HttpClient httpClient = new HttpClient();
                    // mediaNo, status and message are URL-encoded into the query string. The
                    // device fields go in the body, which makes this a POST.
                    httpClient.request(reportUrl + "?mediano=" + Uri.encode(mediaNo) + "&status=" + Uri.encode(status) + "&message=" + Uri.encode(message), postParams, null, null);
                }
            }).start();
        }
    }
}
