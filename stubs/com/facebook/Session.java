/*
 * Stand-in for the Facebook SDK's login session. There is no Facebook here: opening the active
 * session logs in at once, with no permissions, and reports back later on the main thread, as
 * the real login does after its own screen; publish permissions asked for are granted.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session active;

    private final List<String> permissions = new ArrayList<String>();
    private boolean opened;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static Session getActiveSession() {
        return active;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        final Session session = new Session();
        session.opened = true;
        active = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                callback.call(session, SessionState.OPENED, null);
            }
        });
        return session;
    }

    public boolean isOpened() {
        return opened;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
