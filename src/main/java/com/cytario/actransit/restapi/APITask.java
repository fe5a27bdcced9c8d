/*
 * Callback contract through which ACTransitAPIs reports each request's outcome and completion.
 */
package com.cytario.actransit.restapi;

public interface APITask {
    void onSuccess(String response);
    void onFailure(String error, int errorCode);
    void onFinish();
}
