/*
 * Holds an image's like, comment and view totals, plus whether the current user liked it. Jackson
 * maps it from JSON, and it can be serialized with Java serialization.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * JSON fields not declared here are skipped instead of causing a mapping error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageLikeCount implements Serializable {
    /**
     * imageId is a boxed Long, so it can be null, while the counters and userLiked default to 0
     * and false when absent from the JSON.
     */
    private Long imageId;
    private boolean userLiked;
    private long totalLike;
    private long totalComment;
    private long totalView;

    /**
     * Jackson builds instances through this no-argument constructor and then fills them with the
     * setters.
     */
    public ImageLikeCount() {
    }

    /**
     * Sets every field at once, in the order imageId, userLiked, likes, comments, views.
     */
    public ImageLikeCount(Long imageId, boolean userLiked, long totalLike, long totalComment, long totalView) {
        this.imageId = imageId;
        this.userLiked = userLiked;
        this.totalLike = totalLike;
        this.totalComment = totalComment;
        this.totalView = totalView;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    public long getTotalLike() {
        return totalLike;
    }

    public void setTotalLike(long totalLike) {
        this.totalLike = totalLike;
    }

    public long getTotalComment() {
        return totalComment;
    }

    public void setTotalComment(long totalComment) {
        this.totalComment = totalComment;
    }

    public long getTotalView() {
        return totalView;
    }

    public void setTotalView(long totalView) {
        this.totalView = totalView;
    }
}
