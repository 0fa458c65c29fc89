/*
 * Names the kinds of image feed the app can show.
 */
package com.meldevo.lekinbufaktnew.controller;

public enum FeedTypes {
    MainFeed,
    Collective,
    TopFeed,
    Search,
    Favorite,
    Author
}
