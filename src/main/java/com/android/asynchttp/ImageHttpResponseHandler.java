/*
 * Turns an HTTP response into a Bitmap for subclasses that override onSuccess(Bitmap).
 * sendResponseMessage routes any status of 300 or more to the failure path and otherwise reads and
 * decodes the body. An optional Handler given to the constructor is kept in a public field.
 */
package com.android.asynchttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class ImageHttpResponseHandler extends AsyncHttpResponseHandler {
    
    public Handler applicationHandler = null;
    
    public ImageHttpResponseHandler() {
        super();
    }
    
    
    public ImageHttpResponseHandler(Handler refHandler) {
        super();
        applicationHandler = refHandler;
    }
    
    
	protected Object parseResponse(String responseBody) throws JSONException {
		return new JSONTokener(responseBody).nextValue();
	}
	
	
	public void onSuccess(JSONArray response) {}	
	
	
	@Override
	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		// Redirects count as failures too: a 301 or a 404 both become an HttpResponseException
		// with that code and its reason phrase.
		if(status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			Bitmap bitmap = null;
			try {
				HttpEntity entity = response.getEntity();
				// With no entity, the bitmap stays null and onSuccess still runs with null.
				// decodeByteArray also yields null when the bytes are not a decodable image.
				if(entity != null) {
				    byte[] bytes = EntityUtils.toByteArray(entity);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				onSuccess(bitmap);
			} catch(IOException e) {
				e.printStackTrace();
				// A read error while copying the body is printed and then reported through the
				// failure path, so onSuccess is not called.
				sendFailureMessage(e);
			}
		}
	}
	
	public void onSuccess(Bitmap response) {}
}
