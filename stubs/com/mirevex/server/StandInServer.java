/*
 * Stand-in for the app's backend (data.php, baslat.php, media list, reports, cleardata.php,
 * register.php, feedback.php) and for the video and stream hosts its parsers and players read
 * (rusya, movshare, youtube, graphm3u8, pattern pages, callback, jsonitem, HLS playlists and
 * segments, media files, an ICY radio stream). One com.sun.net.httpserver server on localhost,
 * port 8089 unless -Dstandin.port says otherwise. Every answer is computed from the request, the
 * server's state (devices, reports, tokens, feedback) and its data files beside this class
 * (settings.json, catalogue.json, videos.json; -Dstandin.data names another folder).
 * Tests: StandInServer.start() / stop(); reports(), tokens(), feedback(), devices() read back
 * what the app sent. Alone: java com.mirevex.server.StandInServer [port].
 */

package com.mirevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer implements HttpHandler {
    /** Catalogue field behind each letter of a media row, in MediaItem's constructor order. */
    static final String[][] MEDIA_KEYS = {{"A", "no"}, {"B", "name"}, {"C", "category"}, {"D", "logo"},
            {"E", "description"}, {"F", "url"}, {"G", "control"}, {"H", "player"}, {"I", "open"},
            {"J", "pattern"}, {"K", "static"}, {"L", "index"}, {"M", "headers"}, {"R", "agent"},
            {"N", "quality"}, {"O", "language"}};

    private static StandInServer running;

    private final int port;
    private final File dataDir;
    private final String base;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> tokens = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private long lastDeviceNo = 0;

    public StandInServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
        this.base = "http://localhost:" + port;
    }

    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            File dataDir = new File(System.getProperty("standin.data",
                    System.getProperty("user.dir") + "/stubs/com/mirevex/server"));
            StandInServer s = new StandInServer(Integer.getInteger("standin.port", 8089), dataDir);
            s.open();
            running = s;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            System.setProperty("standin.port", args[0]);
        }
        StandInServer s = start();
        System.out.println("Stand-in server on " + s.base + "/ with data from " + s.dataDir);
    }

    public void open() throws IOException {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reports to report.php: DeviceNo, DeviceHash, mediano, status, message, registered. */
    public static List<Map<String, String>> reports() {
        return copy("reports");
    }

    /** Tokens to register.php: Token, Locale, Time, TimeZone. */
    public static List<Map<String, String>> tokens() {
        return copy("tokens");
    }

    /** Feedback to feedback.php: Action, NotificationID, Token, Locale, Time, TimeZone. */
    public static List<Map<String, String>> feedback() {
        return copy("feedback");
    }

    /** Registered devices: DeviceNo, DeviceHash and the fields baslat.php got (model, fcmToken, type...). */
    public static List<Map<String, String>> devices() {
        return copy("devices");
    }

    private static synchronized List<Map<String, String>> copy(String which) {
        List<Map<String, String>> result = new ArrayList<>();
        if (running != null) {
            synchronized (running) {
                for (Map<String, String> item : which.equals("reports") ? running.reports : which.equals("tokens")
                        ? running.tokens : which.equals("feedback") ? running.feedback : running.devices.values()) {
                    result.add(new LinkedHashMap<>(item));
                }
            }
        }
        return result;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> p = params(ex);
            Matcher m;
            if ((m = Pattern.compile("^/(\\d+)/(\\w+)\\.php$").matcher(path)).find()) {
                backend(ex, m.group(2), p);
            } else if (path.equals("/media.php")) {
                mediaList(ex, p);
            } else if (path.equals("/report.php")) {
                p.put("registered", String.valueOf(known(p)));
                keep(reports, p, "DeviceNo", "DeviceHash", "mediano", "status", "message", "registered");
                text(ex, 200, "ok");
            } else if (path.matches("^/(reports|tokens|feedback|devices)$")) {
                text(ex, 200, new JSONArray(path.equals("/reports") ? reports() : path.equals("/tokens") ? tokens()
                        : path.equals("/feedback") ? feedback() : devices()).toString());
            } else if (path.startsWith("/hls/")) {
                hls(ex, path.substring(5));
            } else if ((m = Pattern.compile("^/(files|chunked)/([\\w.-]+)$").matcher(path)).find()) {
                file(ex, m.group(2), m.group(1).equals("files"));
            } else if ((m = Pattern.compile("^/radio/(\\w+)$").matcher(path)).find()) {
                radio(ex, m.group(1));
            } else if ((m = Pattern.compile("^/images/([\\w.-]+)\\.png$").matcher(path)).find()) {
                send(ex, 200, "image/png", png(m.group(1).hashCode()));
            } else if (path.equals("/callback") || path.startsWith("/item/")) {
                linkItem(ex, path, p);
            } else {
                videoPage(ex, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                text(ex, 500, "error");
            }
        } finally {
            ex.close();
        }
    }

    // ---- backend -------------------------------------------------------------------------------

    private void backend(HttpExchange ex, String name, Map<String, String> p) throws Exception {
        JSONObject settings = data("settings.json");
        if (name.equals("data")) {
            // SplashScreen stores this text as AccountType and looks for md5(email) or md5("@domain") in it
            JSONArray accounts = settings.getJSONArray("accountTypes");
            StringBuilder hashes = new StringBuilder();
            for (int i = 0; i < accounts.length(); i++) {
                hashes.append(i > 0 ? "," : "").append(md5(accounts.getString(i)));
            }
            text(ex, 200, hashes.toString());
        } else if (name.equals("baslat")) {
            String no;
            String hash;
            synchronized (this) {
                if ("0".equals(p.get("DeviceNo"))) {
                    no = String.valueOf(++lastDeviceNo);
                    hash = md5(UUID.randomUUID().toString());
                } else if (known(p)) {
                    no = p.get("DeviceNo");
                    hash = p.get("DeviceHash");
                } else {
                    text(ex, 200, new JSONObject().put("error", "unknown device").toString());
                    return;
                }
                Map<String, String> device = devices.containsKey(no) ? devices.get(no) : new LinkedHashMap<String, String>();
                device.putAll(p);
                device.put("DeviceNo", no);
                device.put("DeviceHash", hash);
                devices.put(no, device);
            }
            int current = settings.getInt("currentVersion");
            JSONObject answer = new JSONObject();
            answer.put("updateStatus", number(p.get("appversion")) < current);
            answer.put("updateServer", settings.getString("updateServer"));
            answer.put("updateMessage", settings.getString("updateMessage").replace("{version}", String.valueOf(current)));
            answer.put("DeviceNo", Long.parseLong(no));
            answer.put("DeviceHash", hash);
            for (String key : new String[]{"AdsCount", "AdMobPublisherId", "AdMobBannerAds", "AdMobBannerAdUnitId",
                    "AdMobInterstitialAds", "AdMobInterstitialAdUnitId"}) {
                answer.put(key, settings.get(key));
            }
            answer.put("MediaServerUrl", base + "/media.php");
            answer.put("ReportServerUrl", base + "/report.php");
            text(ex, 200, answer.toString());
        } else if (name.equals("cleardata")) {
            synchronized (this) {
                text(ex, 200, known(p) && devices.remove(p.get("DeviceNo")) != null ? "ok" : "unknown device");
            }
        } else if (name.equals("register") && !"".equals(p.get("Token")) && p.get("Token") != null) {
            keep(tokens, p, "Token", "Locale", "Time", "TimeZone");
            text(ex, 200, "ok");
        } else if (name.equals("feedback") && p.get("NotificationID") != null
                && ("received".equals(p.get("Action")) || "opened".equals(p.get("Action")))) {
            keep(feedback, p, "Action", "NotificationID", "Token", "Locale", "Time", "TimeZone");
            text(ex, 200, "ok");
        } else {
            text(ex, 400, "error");
        }
    }

    private void mediaList(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!known(p)) {
            text(ex, 403, "error");
            return;
        }
        synchronized (this) {
            devices.get(p.get("DeviceNo")).put("Personalize", String.valueOf(p.get("Personalize")));
        }
        // the client already holds the lists of this version, fetched after the catalogue last changed
        long changed = new File(dataDir, "catalogue.json").lastModified() / 1000;
        String version = String.valueOf(data("settings.json").getInt("currentVersion"));
        if (version.equals(p.get("ListVersion")) && number(p.get("UpdateTime")) >= changed) {
            text(ex, 200, "pass");
            return;
        }
        JSONObject catalogue = data("catalogue.json");
        JSONArray media = catalogue.getJSONArray("media");
        JSONArray rows = new JSONArray();
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String[] key : MEDIA_KEYS) {
                row.put(key[0], item.optString(key[1]));
            }
            if (!item.has("logo")) {
                row.put("D", base + "/images/media" + item.getString("no") + ".png");
            }
            rows.put(row);
            Integer count = counts.get(item.getString("category"));
            counts.put(item.getString("category"), count == null ? 1 : count + 1);
        }
        JSONArray categories = catalogue.getJSONArray("categories");
        JSONArray cats = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            String no = c.getString("no");
            Integer count = no.equals("0") ? Integer.valueOf(media.length()) : counts.get(no);
            cats.put(new JSONObject().put("A", no).put("B", c.getString("name"))
                    .put("C", base + "/images/category" + no + ".png").put("D", String.valueOf(count == null ? 0 : count)));
        }
        text(ex, 200, new JSONObject().put("X", cats).put("Y", rows).toString());
    }

    // ---- video hosts ---------------------------------------------------------------------------

    private void videoPage(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        JSONObject settings = data("settings.json");
        JSONObject pages = settings.getJSONObject("pages");
        String page = path.substring(1);
        if (page.endsWith(".m3u8") && pages.has(page)) {    // a playlist page is the playlist text alone
            send(ex, 200, "application/vnd.apple.mpegurl", pages.getString(page).getBytes("UTF-8"));
            return;
        }
        if (pages.has(page.equals("") ? "index.html" : page)) {
            html(ex, settings.getString("appName"), pages.getString(page.equals("") ? "index.html" : page));
            return;
        }
        Matcher m = Pattern.compile("^/(rusya|movshare|youtube|graph|watch)/(?:videoembed/|watch)?([\\w-]*)$").matcher(path);
        String id = m.find() ? (m.group(2).equals("") ? p.get("v") : m.group(2)) : null;
        JSONObject video = id == null ? null : data("videos.json").getJSONObject("videos").optJSONObject(id);
        if (video == null) {
            text(ex, 404, "not found");
            return;
        }
        String title = video.getString("title");
        JSONArray media = video.getJSONArray("media");
        StringBuilder body = new StringBuilder();
        if (m.group(1).equals("rusya")) {
            JSONArray videos = new JSONArray();
            for (int i = 0; i < media.length(); i++) {
                videos.put(new JSONObject().put("name", media.getJSONObject(i).getString("quality"))
                        .put("url", media.getJSONObject(i).getString("url")));
            }
            body.append("<div id=\"player\"></div>\n<script>var playerConfig = ")
                    .append(new JSONObject().put("movie", new JSONObject().put("title", title)).put("videos", videos))
                    .append(";</script>");
        } else if (m.group(1).equals("youtube")) {
            JSONArray formats = new JSONArray();
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.getJSONObject(i);
                // Here itags just count up from 18 and mimeType carries no codecs; on YouTube each
                // itag names one fixed format and mimeType lists its codecs.
                formats.put(new JSONObject().put("itag", 18 + i).put("url", item.getString("url"))
                        .put("mimeType", type(item.getString("url"))).put("qualityLabel", item.getString("quality")));
            }
            // adaptiveFormats stays empty, whereas YouTube lists its separate audio and video
            // streams there.
            JSONObject response = new JSONObject().put("videoDetails", new JSONObject().put("videoId", id).put("title", title))
                    .put("streamingData", new JSONObject().put("formats", formats).put("adaptiveFormats", new JSONArray()));
            body.append("<div id=\"player\"></div>\n<script>var ytInitialPlayerResponse = ").append(response).append(";</script>");
        } else if (m.group(1).equals("graph")) {
            for (int i = 0; i < media.length(); i++) {
                if (media.getJSONObject(i).getString("url").contains(".m3u8")) {
                    body.append("<a href=\"").append(media.getJSONObject(i).getString("url")).append("\">")
                            .append(media.getJSONObject(i).getString("quality")).append("</a><br>\n");
                }
            }
        } else {
            // movshare and the watch page: a video tag with its sources; the watch page also names
            // each file by its path on this host (for staticpattern) and the video id (for callback)
            body.append("<div class=\"player\" data-video-id=\"").append(id).append("\">\n<video controls>\n");
            for (int i = 0; i < media.length(); i++) {
                String url = media.getJSONObject(i).getString("url");
                body.append("<source src=\"").append(url).append("\" type=\"").append(type(url)).append("\">\n");
            }
            body.append("</video>\n</div>\n");
            for (int i = 0; m.group(1).equals("watch") && i < media.length(); i++) {
                body.append("<a class=\"file\" data-file=\"").append(media.getJSONObject(i).getString("url").replace(base + "/", ""))
                        .append("\">").append(media.getJSONObject(i).getString("quality")).append("</a>\n");
            }
        }
        html(ex, title, body.toString());
    }

    /** callback (posted "source" page) and jsonitem: a link item for the video the page or path names. */
    private void linkItem(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/callback")) {
            Matcher m = Pattern.compile("data-video-id=\"([\\w-]+)\"").matcher(p.containsKey("source") ? p.get("source") : "");
            id = m.find() ? m.group(1) : "";
        }
        JSONObject video = data("videos.json").getJSONObject("videos").optJSONObject(id);
        if (video == null) {
            text(ex, 200, "notfound");
            return;
        }
        JSONObject item = new JSONObject();
        item.put("KanalNo", p.containsKey("no") ? p.get("no") : id);
        item.put("KanalAdi", video.getString("title"));
        item.put("ServerUrl", video.getJSONArray("media").getJSONObject(0).getString("url"));
        item.put("PlayerType", p.containsKey("player") ? p.get("player") : "mediaplayer");
        item.put("PlayerControl", "1");
        item.put("OpenType", "direct");
        for (String key : new String[]{"PatternText", "StaticText", "LinkIndex", "Headers", "UserAgent"}) {
            item.put(key, "");
        }
        text(ex, 200, item.toString());
    }

    // ---- streams -------------------------------------------------------------------------------

    private void hls(HttpExchange ex, String rest) throws Exception {
        Matcher m = Pattern.compile("^(\\w+)/(master\\.m3u8|live\\.m3u8|vod\\.m3u8|(\\d+)\\.ts)$").matcher(rest);
        JSONObject stream = m.find() ? data("videos.json").getJSONObject("streams").optJSONObject(m.group(1)) : null;
        if (stream == null) {
            text(ex, 404, "not found");
            return;
        }
        int seconds = stream.getInt("segmentSeconds");
        long now = System.currentTimeMillis() / 1000 / seconds;
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        if (m.group(3) != null) {
            long n = Long.parseLong(m.group(3));
            if (n > now) {
                text(ex, 404, "not yet");
                return;
            }
            // MPEG-TS packets: sync byte, PID from the stream, continuity counter, payload from the number
            byte[] bytes = new byte[188 * stream.getInt("packets")];
            new Random(m.group(1).hashCode() * 31L + n).nextBytes(bytes);
            // Unlike a real segment, only the 4-byte headers are set: there is no PAT or PMT and
            // no payload unit start, so there is no decodable program. Byte 1 = 0x01 with byte 2 =
            // pid makes PID 256 + (pid & 0xFF); for example, pid 17 gives PID 273. The low nibble
            // of byte 3 counts packets 0 to 15, wraps, and restarts at 0 in each segment, where a
            // real stream carries it on.
            for (int i = 0; i < bytes.length; i += 188) {
                bytes[i] = 0x47;
                bytes[i + 1] = 0x01;
                bytes[i + 2] = (byte) stream.getInt("pid");
                bytes[i + 3] = (byte) (0x10 | (i / 188) & 0x0f);
            }
            send(ex, 200, "video/mp2t", bytes);
            return;
        } else if (m.group(2).equals("master.m3u8")) {
            list.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(stream.getInt("bandwidth")).append(",RESOLUTION=")
                    .append(stream.getString("resolution")).append("\nlive.m3u8\n");
        } else {
            boolean live = m.group(2).equals("live.m3u8");
            long first = live ? Math.max(0, now - stream.getInt("window") + 1) : 0;
            long last = live ? now : stream.getInt("length") - 1;
            list.append("#EXT-X-TARGETDURATION:").append(seconds).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            list.append(live ? "" : "#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (long n = first; n <= last; n++) {
                list.append("#EXTINF:").append(seconds).append(".0,\n").append(n).append(".ts\n");
            }
            list.append(live ? "" : "#EXT-X-ENDLIST\n");
        }
        send(ex, 200, "application/vnd.apple.mpegurl", list.toString().getBytes("UTF-8"));
    }

    /** A media file of generated bytes, with Content-Length or chunked, at the file's own rate. */
    private void file(HttpExchange ex, String name, boolean withLength) throws Exception {
        JSONObject file = data("videos.json").getJSONObject("files").optJSONObject(name);
        if (file == null) {
            text(ex, 404, "not found");
            return;
        }
        long size = file.getLong("size");
        int rate = file.optInt("rate");
        ex.getResponseHeaders().set("Content-Type", type(name));
        ex.sendResponseHeaders(200, withLength ? size : 0);
        Random random = new Random(name.hashCode());
        byte[] chunk = new byte[16384];
        OutputStream out = ex.getResponseBody();
        for (long sent = 0; sent < size; sent += chunk.length) {
            // Random bytes under an MP4 or MP3 type, with no container or frames as a real media
            // file has.
            random.nextBytes(chunk);
            out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
            if (rate > 0) {
                out.flush();
                Thread.sleep(chunk.length * 1000L / rate);
            }
        }
        out.close();
    }

    /** Endless audio; with Icy-MetaData: 1 a metadata block follows every metaint bytes. */
    private void radio(HttpExchange ex, String name) throws Exception {
        JSONObject radio = data("videos.json").getJSONObject("radios").optJSONObject(name);
        if (radio == null) {
            text(ex, 404, "not found");
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        int metaint = radio.getInt("metaint");
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", radio.getString("name"));
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        Random random = new Random(name.hashCode());
        byte[] audio = new byte[metaint];
        JSONArray titles = radio.getJSONArray("titles");
        String sentTitle = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Random bytes, not the MPEG audio frames a real ICY stream carries.
                random.nextBytes(audio);
                out.write(audio);
                if (icy) {
                    // the title changes every titleSeconds; a block goes out when it changes, else length 0
                    String title = titles.getString((int) (System.currentTimeMillis() / 1000 / radio.getInt("titleSeconds") % titles.length()));
                    byte[] meta = title.equals(sentTitle) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes("UTF-8");
                    sentTitle = title;
                    byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
                    block[0] = (byte) ((meta.length + 15) / 16);
                    System.arraycopy(meta, 0, block, 1, meta.length);
                    out.write(block);
                }
                out.flush();
                Thread.sleep(metaint * 1000L / radio.getInt("bytesPerSecond"));
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up or the server stopped
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8").replace("{base}", base)
                .replace("{loopback}", base.replace("localhost", "127.0.0.1")));   // for code that wants a web URL
    }

    private synchronized boolean known(Map<String, String> p) {
        Map<String, String> device = devices.get(p.get("DeviceNo"));
        return device != null && device.get("DeviceHash").equals(p.get("DeviceHash"));
    }

    private synchronized void keep(List<Map<String, String>> list, Map<String, String> p, String... keys) {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String key : keys) {
            entry.put(key, p.containsKey(key) ? p.get(key) : "");
        }
        list.add(entry);
    }

    /** Query and form-body parameters together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.trim().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String type(String url) {
        return url.contains(".m3u8") ? "application/x-mpegURL" : url.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head>\n<body>\n<h1>"
                + title + "</h1>\n" + body + "\n</body></html>\n").getBytes("UTF-8"));
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A 32x32 PNG of one colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < 32; y++) {
            deflater.write(0);
            for (int x = 0; x < 32; x++) {
                deflater.write(new byte[]{(byte) (seed >> 16 | 0x40), (byte) (seed >> 8 | 0x40), (byte) (seed | 0x40)});
            }
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        png.write(type.getBytes("US-ASCII"));
        png.write(data);
        long c = crc.getValue();
        png.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
