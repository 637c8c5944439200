/*
 * Abstract base for WebService callbacks, adding public fields for a response body and status
 * code.
 */
package com.calmeren.services;

public abstract class ServiceCallback implements IServiceCallback {
    public String response;
    public int statusCode;
}
