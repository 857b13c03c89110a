/*
 * Immutable holder for one media row: the constructor stores each column and the getters hand them
 * back unchanged to the adapter's rows, its filters and the other callers.
 */
package com.mirevex.app.adapter;

/**
 * One row of the media list ("Y" in the media server's answer). The constructor takes the columns
 * A to M, then R, N, O:
 * A media number, B name, C category number, D logo URL, E description, F URL, G player control,
 * H player type, I open type, J pattern text, K static text, L link index, M headers (a JSON
 * object), R user agent, N quality, O language.
 */
public class MediaItem {

    private final String mediaNo;
    private final String name;
    private final String categoryNo;
    private final String logo;
    private final String description;
    private final String url;
    private final String playerControl;
    private final String playerType;
    private final String openType;
    private final String patternText;
    private final String staticText;
    private final String linkIndex;
    private final String headers;
    private final String userAgent;
    private final String quality;
    private final String language;

    /**
     * All sixteen parameters are Strings, so a swapped argument still compiles; keep the order
     * matching the column list above.
     */
    public MediaItem(String mediaNo, String name, String categoryNo, String logo, String description, String url,
                     String playerControl, String playerType, String openType, String patternText, String staticText,
                     String linkIndex, String headers, String userAgent, String quality, String language) {
        this.mediaNo = mediaNo;
        this.name = name;
        this.categoryNo = categoryNo;
        this.logo = logo;
        this.description = description;
        this.url = url;
        this.playerControl = playerControl;
        this.playerType = playerType;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.quality = quality;
        this.language = language;
    }

    /**
     * Key of the favourites: MediaAdapter looks this up in the favourite numbers for both the star
     * and the favourites filter.
     */
    public String getMediaNo() {
        return mediaNo;
    }

    /**
     * The search filter matches this name as a substring, ignoring case.
     */
    public String getName() {
        return name;
    }

    /**
     * The category filter compares this with the category number text exactly, with no trimming or
     * case folding.
     */
    public String getCategoryNo() {
        return categoryNo;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public String getDescription() {
        return description;
    }

    public String getPlayerControl() {
        return playerControl;
    }

    /**
     * Raw JSON text; DownloadTask, when given it, turns each key into a request header, skipping
     * Range and User-Agent, and sends none if the text does not parse.
     */
    public String getHeaders() {
        return headers;
    }

    /**
     * In DownloadTask, sent as the User-Agent header when non-empty; any user-agent key in the
     * headers object is skipped.
     */
    public String getUserAgent() {
        return userAgent;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getOpenType() {
        return openType;
    }

    public String getPatternText() {
        return patternText;
    }

    public String getStaticText() {
        return staticText;
    }

    public String getLinkIndex() {
        return linkIndex;
    }
}
