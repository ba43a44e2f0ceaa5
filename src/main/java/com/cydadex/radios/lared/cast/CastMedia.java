/*
 * Plain holder for a media item's title, thumbnail, URL and live flag, filled through setters and
 * read through getters.
 */
package com.cydadex.radios.lared.cast;

/**
 * What CastHelper.buildMediaInfo sends to the receiver.
 */
public class CastMedia {

    private String title;
    private String thumb;
    private String url;
    /**
     * False until setLive is called.
     */
    private boolean live;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
