package com.android.asynchttp;

import org.apache.http.HttpResponse;

/**
 * Receives the outcome of an AsyncHttpClient request: the response, or the failure that stopped it.
 */
public abstract class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler() {
    }

    abstract void sendResponseMessage(HttpResponse response);

    protected void sendFailureMessage(Throwable error) {
        onFailure(error);
    }

    public void onFailure(Throwable error) {}
}
