/*
 * Scrapes stream URLs from page text in three ways: regular expressions (extractByPattern,
 * extractMovshareLink, extractGraphLinks), and extractQualityLinks, which finds a JSON array after
 * a named key. Each public method checks the input the same way first. It answers a plain link, or
 * a JSON array string of links or of quality/url objects. No state is kept between calls.
 */
package com.mirevex.app.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads stream links out of fetched pages. Every member answers the result, "error" when there is
 * no page to read (HttpClient's "error" or an empty text) or "notfound" when the page holds no link.
 */
public class SourceParser {

    /**
     * Group 1 of the match picked by index: empty or null the first, "last" the last, a number
     * that match counted from 0; a number out of range or not a number falls back to the first.
     */
    public String extractByPattern(String text, String pattern, String index) {
        // The literal "error" is what a failed fetch hands in, so it is passed straight on rather
        // than searched.
        if (text == null || text.equals("") || text.equals("error")) {
            return "error";
        }
        try {
            List<String> matches = new ArrayList<>();
            // A malformed pattern, or one without a group 1, throws inside the try and so gives
            // "error".
            Matcher matcher = Pattern.compile(pattern).matcher(text);
            while (matcher.find()) {
                matches.add(matcher.group(1));
            }
            if (matches.size() == 0) {
                return "notfound";
            }
            // With three matches, "last" or "2" picks the third. "5", "-1", "x" or "" all pick the
            // first.
            int position = 0;
            if (index != null && index.equals("last")) {
                position = matches.size() - 1;
            } else if (index != null && !index.equals("")) {
                try {
                    // trim lets " 1" count as 1.
                    position = Integer.parseInt(index.trim());
                } catch (NumberFormatException e) {
                    position = 0;
                }
                if (position < 0 || position >= matches.size()) {
                    position = 0;
                }
            }
            return matches.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Reads the embed page's player config: the "videos" array of {"name": quality, "url": file}.
     */
    public String extractRusyaLinks(String page) {
        return extractQualityLinks(page, "\"videos\"", "name");
    }

    /**
     * Reads the watch page's player response: streamingData's "formats" array of
     * {"qualityLabel", "url"}; entries without a plain url are skipped.
     */
    public String extractYoutubeLinks(String page) {
        return extractQualityLinks(page, "\"formats\"", "qualityLabel");
    }

    /**
     * Reads the first <source src="..."> of the page's video tag, else the player's file:"...".
     */
    public String extractMovshareLink(String page) {
        if (page == null || page.equals("") || page.equals("error")) {
            return "error";
        }
        // Takes only the first match, with src quoted in either single or double quotes, and
        // returns it as written in the page. HTML entities are not decoded.
        Matcher matcher = Pattern.compile("<source[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']").matcher(page);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Matches file, "file" or 'file' followed by a colon, which fits both JavaScript object
        // literals and JSON.
        matcher = Pattern.compile("[\"']?file[\"']?\\s*:\\s*[\"']([^\"']+)[\"']").matcher(page);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "notfound";
    }

    /**
     * Reads every http(s) URL ending in .m3u8 (with an optional query) in the page, each once, in
     * page order.
     */
    public String extractGraphLinks(String page) {
        if (page == null || page.equals("") || page.equals("error")) {
            return "error";
        }
        List<String> links = new ArrayList<>();
        // The lazy +? stops each match at the first ".m3u8". Whitespace, quotes, angle brackets
        // and backslashes end a URL, so links embedded in HTML attributes or JSON strings are cut
        // at their closing quote.
        Matcher matcher = Pattern.compile("https?://[^\\s\"'<>\\\\]+?\\.m3u8(\\?[^\\s\"'<>\\\\]*)?").matcher(page);
        while (matcher.find()) {
            // Duplicates are compared on the whole match, query included, so the same playlist
            // with two different queries is kept twice.
            if (!links.contains(matcher.group())) {
                links.add(matcher.group());
            }
        }
        if (links.size() == 0) {
            return "notfound";
        }
        return new JSONArray(links).toString();
    }

    /**
     * Reads the JSON array following key in the page into [{"quality", "url"}], taking the quality
     * from qualityKey.
     */
    private String extractQualityLinks(String page, String key, String qualityKey) {
        if (page == null || page.equals("") || page.equals("error")) {
            return "error";
        }
        try {
            // The key is quoted literally, and only its first occurrence in the page is used.
            Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s*:\\s*\\[").matcher(page);
            if (!matcher.find()) {
                return "notfound";
            }
            // end()-1 points at the "[", so the tokener reads exactly one JSON array and ignores
            // the rest of the page. Malformed JSON throws and ends as "notfound", not "error".
            JSONArray items = (JSONArray) new JSONTokener(page.substring(matcher.end() - 1)).nextValue();
            JSONArray links = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not objects, or whose url is missing or empty, are dropped.
                if (item != null && !item.optString("url").equals("")) {
                    JSONObject link = new JSONObject();
                    // A missing quality field becomes "", so each output entry looks like
                    // {"quality":"720p","url":"..."}.
                    link.put("quality", item.optString(qualityKey));
                    link.put("url", item.getString("url"));
                    links.put(link);
                }
            }
            if (links.length() == 0) {
                return "notfound";
            }
            return links.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "notfound";
        }
    }
}
