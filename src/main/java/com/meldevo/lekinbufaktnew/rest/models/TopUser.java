/*
 * Empty model: Jackson reads any JSON object into it and drops every property, because
 * ignoreUnknown is set.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopUser {
}
