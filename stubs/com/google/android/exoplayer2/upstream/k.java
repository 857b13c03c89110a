// Stand-in for the ExoPlayer media player (plain, not the real engine): the default data source factory, which the
// media sources open their Uri with. It reads content:// through the ContentResolver, http(s) with its
// user agent and request properties, rtmp as a plain socket to the host, and anything else as a file
// path. m (http) and c.a.b (rtmp) are its narrower kinds.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class k {
    private final Context context;
    private final String userAgent;
    final Map<String, String> requestProperties = new LinkedHashMap<>();

    public k(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /** Opens what the Uri names. */
    public InputStream a(Uri uri) throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.equals("content"))
            return context.getContentResolver().openInputStream(uri);
        if (scheme.equals("rtmp"))
            return new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()).getInputStream();
        if (!scheme.startsWith("http"))
            return new FileInputStream(uri.getPath());
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> property : requestProperties.entrySet())
            connection.setRequestProperty(property.getKey(), property.getValue());
        return new FilterInputStream(connection.getInputStream()) {
            @Override public void close() {
                connection.disconnect();
            }
        };
    }
}
