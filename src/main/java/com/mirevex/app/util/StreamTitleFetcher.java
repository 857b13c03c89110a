/*
 * Opens one HTTP connection per refresh and asks the server to interleave ICY metadata. It reads
 * past the first audio block, pulls StreamTitle out of the metadata block and closes the
 * connection. The title is kept in a field between calls. Callers run refreshMetadata, then read
 * getStreamTitle.
 */
package com.mirevex.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current title from a stream's ICY (SHOUTcast/Icecast) metadata. It blocks, so it must
 * run off the main thread.
 */
public class StreamTitleFetcher {
    private String streamUrl;
    /**
     * Starts as "" so getStreamTitle is usable before any refresh.
     */
    private String streamTitle = "";

    public StreamTitleFetcher(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Asks for metadata, skips icy-metaint bytes of audio and reads the block that follows (its
     * first byte times 16 is its length). The title keeps the raw bytes as ISO-8859-1 characters,
     * so the caller can decode them; it is "" when the stream sends none. An error answer throws.
     */
    public void refreshMetadata() throws IOException {
        // Cleared first, so a refresh that returns early or throws leaves "" rather than the
        // previous title.
        streamTitle = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            InputStream stream = connection.getInputStream();
            String metaInt = connection.getHeaderField("icy-metaint");
            // Without icy-metaint the server sends no metadata blocks, so the title stays "".
            if (metaInt == null) {
                return;
            }
            // A non-numeric header throws NumberFormatException, which is not an IOException.
            readFully(stream, Integer.parseInt(metaInt.trim()));
            // The length byte counts 16-byte units, so 2 means a 32-byte block and 0 an empty one.
            // At end of stream, read() gives -1, so the length is -16 and readFully throws.
            byte[] metadata = readFully(stream, stream.read() * 16);
            // ISO-8859-1 maps every byte to one char, so no byte is lost. The lazy group ends at
            // the first "';".
            Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(metadata, "ISO-8859-1"));
            if (matcher.find()) {
                streamTitle = matcher.group(1);
            }
        } finally {
            // Runs on the early return too, so the connection is always released.
            connection.disconnect();
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    private byte[] readFully(InputStream stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("End of stream");
        }
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            // A single read may return fewer bytes than asked, so the loop repeats until the
            // buffer is full.
            int count = stream.read(buffer, offset, length - offset);
            if (count == -1) {
                throw new IOException("End of stream");
            }
            offset += count;
        }
        return buffer;
    }
}
