/*
 * Pairs a referral string with a count of users, built either by Jackson from JSON or directly
 * through the two-argument constructor.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserReferral {
    private String referral;
    private long userCount;

    /**
     * Jackson needs this no-argument constructor, leaving referral null and userCount 0 until the
     * setters run.
     */
    public UserReferral() {
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public long getUserCount() {
        return userCount;
    }

    public void setUserCount(long userCount) {
        this.userCount = userCount;
    }

    /**
     * Sets both fields directly without Jackson.
     */
    public UserReferral(String referral, long userCount) {
        this.referral = referral;
        this.userCount = userCount;
    }
}
