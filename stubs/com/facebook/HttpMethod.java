// Stand-in for the Facebook SDK's HttpMethod of a Graph request (stubs/, see README).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
