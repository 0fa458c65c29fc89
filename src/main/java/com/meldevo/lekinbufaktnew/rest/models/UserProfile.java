/*
 * Smaller Jackson bean for a user that holds an id, name, image url and ban flag. It is
 * Serializable so it can be passed in extras.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile implements Serializable {
    /**
     * This is a boxed Long, unlike UserInfo's long id, so a missing id stays null and callers must
     * check it before unboxing.
     */
    private Long id;
    private String name;
    private String imageUrl;
    private boolean banned;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }
}
