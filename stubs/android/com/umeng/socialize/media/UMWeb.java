/*
 * Stand-in for UMeng's UMWeb (com.umeng.socialize.media): a link to share, with title, thumbnail
 * and description.
 */
package com.umeng.socialize.media;

/**
 * URL and thumbnail are read only by toString, for the share log; nothing is sent to a platform.
 */
public class UMWeb {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "UMWeb{url=" + url + ", title=" + title + ", description=" + description + ", thumb=" + thumb + "}";
    }
}
