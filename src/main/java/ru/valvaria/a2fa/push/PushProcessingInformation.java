/*
 * Holds two pieces of push state for the app. The first is an in-memory slot with the latest
 * Confirm/Reject decision and the account it belongs to; put overwrites it, so only the last one
 * survives, and -1/null mean nothing is recorded. The second is the push token, cached in a field
 * and persisted in SharedPreferences under "firebaseToken". putNewPushToken updates both with an
 * asynchronous apply. getNewPushToken serves the cache first and falls back to the stored value.
 */
package ru.valvaria.a2fa.push;

import android.content.Context;
import android.content.SharedPreferences;

import ru.valvaria.a2fa.App;

public class PushProcessingInformation {

    private static final String TOKEN_KEY = "firebaseToken";
    private long pushAccountID = -1;
    private Boolean isConfirmReject = null;
    private String pushToken = null;
    Context context;

    public PushProcessingInformation(Context context) {
        this.context = context;
    }

    public String getNewPushToken() {
        if (pushToken != null) {
            return pushToken;
        }
        SharedPreferences settings = context.getSharedPreferences(App.PREFERENCES_NAME, Context.MODE_PRIVATE);

        // pushToken is null at this point, so a missing key yields null, and the next call reads
        // preferences again.
        return pushToken = settings.getString(TOKEN_KEY, pushToken);
    }

    public void putNewPushToken(String pushToken) {
        this.pushToken = pushToken;
        SharedPreferences settings = context.getSharedPreferences(App.PREFERENCES_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(TOKEN_KEY, pushToken).apply();
    }

    public void put(long pushAccountID, Boolean isConfirmReject) {
        this.pushAccountID = pushAccountID;
        this.isConfirmReject = isConfirmReject;
    }

    public Boolean getConfirmReject() {
        return isConfirmReject;
    }

    public long getPushAccountID() {
        return pushAccountID;
    }
}
