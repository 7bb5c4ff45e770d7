/*
 * Stand-in for the Facebook SDK's Graph request. Nothing is sent: a request whose session is
 * open and holds publish_actions logs its method, graph path and each parameter's name and size
 * through android.util.Log under the tag "FacebookRequest", and completes later on the main
 * thread; otherwise it completes with an error that says why.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Request {
    private static final String TAG = "FacebookRequest";

    private Session session;
    private String graphPath;
    private HttpMethod httpMethod;
    private Bundle parameters = new Bundle();
    private Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        final Response response = new Response(execute());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private FacebookRequestError execute() {
        if (session == null) {
            return new FacebookRequestError("No session: log in to Facebook first.");
        }
        if (!session.isOpened()) {
            return new FacebookRequestError("The Facebook session is not open.");
        }
        if (!session.getPermissions().contains("publish_actions")) {
            return new FacebookRequestError("The publish_actions permission is required to post.");
        }
        Log.i(TAG, httpMethod + " " + graphPath);
        for (String name : parameters.keySet()) {
            Object value = parameters.get(name);
            int size = value instanceof byte[] ? ((byte[]) value).length : String.valueOf(value).length();
            Log.i(TAG, "  " + name + ": " + size);
        }
        return null;
    }
}
