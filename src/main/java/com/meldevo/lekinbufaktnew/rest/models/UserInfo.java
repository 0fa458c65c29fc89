/*
 * Jackson bean for a user account. JSON property names follow the getters, so isBanned maps to
 * "banned", and fields it cannot place are ignored rather than failing the parse. It is
 * Serializable, so it can be put into an Intent extra or a Bundle.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo implements Serializable {
    /**
     * This is a primitive, so a JSON object without "id" leaves it at 0 rather than null.
     */
    private long id;
    private String userId;
    private String name;
    private String email;
    private String imageUrl;
    private String socialNetwork;
    /**
     * Stays false when the JSON omits it.
     */
    private boolean banned;
    /**
     * Holds the list the setter received, as is, and is null when the JSON has no authorities.
     */
    private List<Authority> authorities;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSocialNetwork() {
        return socialNetwork;
    }

    public void setSocialNetwork(String socialNetwork) {
        this.socialNetwork = socialNetwork;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public List<Authority> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<Authority> authorities) {
        this.authorities = authorities;
    }

    /**
     * The name, as the author autocomplete lists a user and fills the field with the pick.
     */
    @Override
    public String toString() {
        // Returns null when no name was set.
        return name;
    }
}
