/*
 * Carries a subject, a message and a bitmap for sharing; subject and message have getters and
 * setters, while the image has only a getter.
 */
package com.meldevo.lekinbufaktnew.controller;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ShareObject implements Serializable {
    private String subject;
    private String message;
    private Bitmap image;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns null unless the field was assigned, because this class has neither a setter nor a
     * constructor that sets it.
     */
    public Bitmap getImage() {
        return image;
    }
}
