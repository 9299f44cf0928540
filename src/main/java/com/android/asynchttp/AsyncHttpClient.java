package com.android.asynchttp;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs GET requests on a background thread with AppState's timeout and proxy settings, as they
 * stand when the request starts, and hands the outcome to the response handler.
 */
public class AsyncHttpClient {

    public void get(final String url, final AsyncHttpResponseHandler responseHandler) {
        new Thread(new Runnable() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = client.getParams();
                HttpConnectionParams.setConnectionTimeout(params, AppState.TIMEOUT_MS);
                HttpConnectionParams.setSoTimeout(params, AppState.TIMEOUT_MS);
                if (AppState.useProxy) {
                    params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(AppState.proxyHost, AppState.proxyPort));
                }
                try {
                    responseHandler.sendResponseMessage(client.execute(new HttpGet(url)));
                } catch (IOException e) {
                    responseHandler.sendFailureMessage(e);
                }
            }
        }).start();
    }
}
