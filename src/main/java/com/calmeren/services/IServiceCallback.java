/*
 * Runnable callback that receives a request's status code and response body.
 */
package com.calmeren.services;

public interface IServiceCallback extends Runnable {
    public void finishCalling(int statusCode, String response);
}
