/*
 * Plain holder for one remembered URL with its database id and the time it was saved, which the
 * URL picker sets in epoch milliseconds.
 */
package com.velvedex.android.jsonconverter;

public class RecentUrl {
    private Long id;

    private String url;

    private Long date;

    public RecentUrl(){

    }

    public RecentUrl(Long id, String url, Long date) {
        this.id = id;
        this.url = url;
        this.date = date;
    }

    /**
     * Leaves id null; the picker builds entries this way before inserting them.
     */
    public RecentUrl(String url, Long date) {
        this.url = url;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Long getDate() {
        return date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
