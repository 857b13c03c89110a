/*
 * Performs one blocking HTTP request and returns the response body as text, or the literal "error"
 * when the status is not 200 or anything fails. request sets timeouts, the user agent and headers
 * taken from a JSON string. It sends a POST whose form body comes from encodeParams when
 * parameters are given, and a GET otherwise, then hands the response stream to readStream. Nothing
 * is kept between calls, so each call opens its own connection and blocks the caller for the
 * network round trip.
 */
package com.mirevex.app.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Only status 200 exactly yields the body; other 2xx codes, thrown exceptions and
     * OutOfMemoryError all yield "error", so a caller cannot tell the failure causes apart from a
     * body that is literally "error".
     */
    public String request(String url, HashMap<String, String> postParams, String headers, String userAgent) {
        // Preset so that an exception at any later step still returns "error".
        String result = "error";
        HttpURLConnection httpConn = null;
        try {
            URL request = new URL(url);
            httpConn = (HttpURLConnection) request.openConnection();
            httpConn.setInstanceFollowRedirects(true);
            // Each timeout is 15000 ms, so a stalled server can hold the caller for about 30
            // seconds before any data arrives.
            httpConn.setConnectTimeout(15000);
            httpConn.setReadTimeout(15000);

            if (userAgent != null && !userAgent.equals("")) {
                httpConn.setRequestProperty("User-Agent", userAgent);
            }

            // headers is a JSON object string; for example {"Referer":"x","Range":"bytes=0-"} sets
            // only Referer, because Range and User-Agent keys are skipped whatever their case,
            // leaving userAgent as the only way to set that header.
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonHeaders = new JSONObject(headers);
                    for (int i = 0; i < jsonHeaders.length(); i++) {
                        if (!jsonHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range")
                                && !jsonHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            httpConn.setRequestProperty(jsonHeaders.names().getString(i), jsonHeaders.get(jsonHeaders.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the request goes on without custom headers
                    // and without the no-cache header below.
                    e.printStackTrace();
                }
            } else {
                // no-cache is added only when no headers string is given at all.
                httpConn.setRequestProperty("Cache-Control", "no-cache");
            }

            // An empty map counts as no parameters and gives a GET.
            if (postParams != null && !postParams.isEmpty()) {
                httpConn.setRequestMethod("POST");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                // The body has to be written before getResponseCode, which is what sends the
                // request and waits for the reply.
                OutputStream os = httpConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(postParams));
                writer.flush();
                writer.close();
                os.close();
            } else {
                httpConn.setRequestMethod("GET");
            }

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpConn.getInputStream();
                result = readStream(inputStream);
                inputStream.close();
            } else {
                result = "error";
                // Non-200 responses are dropped without reading the body.
                httpConn.disconnect();
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            if (httpConn != null)
                httpConn.disconnect();
        }
        return result;
    }

    /**
     * Builds an application/x-www-form-urlencoded body; for example {a:"1 2"} gives "a=1+2", and
     * pairs are joined in HashMap iteration order, which is unspecified.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag puts "&" between pairs but not before the first.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Reads line by line and rejoins with "\n", so CRLF endings become "\n". The final trim strips
     * the last newline and any outer whitespace of the body. A read error is logged and the text
     * gathered so far is returned.
     */
    private String readStream(InputStream inputStream) {
        StringBuilder str = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 512);
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    str.append(line).append("\n");
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the underlying input stream.
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str.toString().trim();
    }
}
