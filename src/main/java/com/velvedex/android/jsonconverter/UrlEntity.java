/*
 * Serializable record of a URL with its id and save time. It holds the same fields as RecentUrl
 * but can be written to a stream or put in a Bundle.
 */
package com.velvedex.android.jsonconverter;

import java.io.Serializable;

public class UrlEntity implements Serializable {

    private Long id;

    private String url;

    private Long date;

    public UrlEntity(String url, Long date) {
        this.url = url;
        this.date = date;
    }

    public UrlEntity(Long id, String url, Long date) {
        this.id = id;
        this.url = url;
        this.date = date;
    }

    /**
     * No-argument constructor leaving every field null.
     */
    public UrlEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

}
