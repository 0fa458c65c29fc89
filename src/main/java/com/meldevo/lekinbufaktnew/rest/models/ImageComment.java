package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageComment implements Serializable {
    private Long id;
    private Long imageInfoId;
    private Long parentId;
    private Long userId;
    private String userName;
    private String userProfile;
    private int stars;
    private String text;
    private Date time;
    private long likes;
    private long unlikes;
    private int likeByUser;
    private int unlikeByUser;
    private long replies;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getImageInfoId() {
        return imageInfoId;
    }

    public void setImageInfoId(Long imageInfoId) {
        this.imageInfoId = imageInfoId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(String userProfile) {
        this.userProfile = userProfile;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getLikes() {
        return likes;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public long getUnlikes() {
        return unlikes;
    }

    public void setUnlikes(long unlikes) {
        this.unlikes = unlikes;
    }

    public int getLikeByUser() {
        return likeByUser;
    }

    public void setLikeByUser(int likeByUser) {
        this.likeByUser = likeByUser;
    }

    public int getUnlikeByUser() {
        return unlikeByUser;
    }

    public void setUnlikeByUser(int unlikeByUser) {
        this.unlikeByUser = unlikeByUser;
    }

    public long getReplies() {
        return replies;
    }

    public void setReplies(long replies) {
        this.replies = replies;
    }
}
