/*
 * Holds app settings from the server: an ad unit id, a location flag, a package name, an image id
 * and a migration flag. Jackson maps the JSON into it, and it can be serialized with Java
 * serialization.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON fields are ignored, so the server may send extra settings without breaking mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings implements Serializable {
    private String adUnitId;
    private boolean useLocation;
    private String packageName;
    /**
     * imageId is a primitive long, so it reads 0 when the JSON omits it.
     */
    private long imageId;
    /**
     * migrateToNew reads false when the JSON omits it, as does useLocation.
     */
    private boolean migrateToNew;

    public boolean isMigrateToNew() {
        return migrateToNew;
    }

    public void setMigrateToNew(boolean migrateToNew) {
        this.migrateToNew = migrateToNew;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }
}
