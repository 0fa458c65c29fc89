/*
 * Lists the user roles, each carrying a numeric access level that getAccessLevel returns: ADMIN 5,
 * MODERATOR 4, USER 1.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Authority {
    ADMIN(5),
    MODERATOR(4),
    USER(1);

    private final int accessLevel;

    Authority(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public int getAccessLevel() {
        return accessLevel;
    }
}
