/*
 * Mutable, Serializable record of one video that holds every value as a string, like and view
 * counts included. Being Serializable lets WhatchHistory pass it to the player screen as an intent
 * extra. HistoryDatabase saves only id, name, videoUrl, videoUrlNew, thumbnailNew and url, so
 * items read back from history have null likeCount, categoryName and viewCount.
 */
package com.telvidor;

import java.io.Serializable;

public class VideoItem implements Serializable {
    String name;
    String videoUrl;
    String videoUrlNew;
    String thumbnailNew;
    String url;
    /**
     * id is the key HistoryDatabase uses to find duplicates and to delete a row.
     */
    String id;
    String likeCount;
    String categoryName;
    String viewCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrlNew() {
        return videoUrlNew;
    }

    public void setVideoUrlNew(String videoUrlNew) {
        this.videoUrlNew = videoUrlNew;
    }

    public String getThumbnailNew() {
        return thumbnailNew;
    }

    public void setThumbnailNew(String thumbnailNew) {
        this.thumbnailNew = thumbnailNew;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }
}
