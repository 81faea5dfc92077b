/*
 * Account record that extends BaseAccount with a numeric id and optional push registration data,
 * both marked @Expose so Gson writes them. Id 0 (INVALID_ID) means the account has not been stored
 * yet, and pushInfoNeedUpdate compares stored push data with a candidate field by field.
 */
package ru.valvaria.a2fa.data;

import com.google.gson.annotations.Expose;

public class Account extends BaseAccount {
    @Expose
    public long id = INVALID_ID;

    /**
     * Returns true when no push data is stored, or when the push id, language, time zone offset or
     * version differs from the given one.
     */
    public boolean pushInfoNeedUpdate(PushInfo pushInfo) {
        boolean result;
        if (this.pushInfo == null) {
            result = true;
        } else {
            result = !(this.pushInfo.language.equals(pushInfo.language) &&
                    this.pushInfo.pushId.equals(pushInfo.pushId) &&
                    this.pushInfo.timeZoneOffset == pushInfo.timeZoneOffset &&
                    this.pushInfo.version.equals(pushInfo.version));
        }
        return result;
    }

    public static class PushInfo {
        public PushInfo(String pushId, String language, int timeZoneOffset, String version) {
            this.pushId = pushId;
            this.language = language;
            this.timeZoneOffset = timeZoneOffset;
            this.version = version;
        }

        @Expose
        public String pushId;
        @Expose
        public String language;
        @Expose
        public int timeZoneOffset = 0;
        @Expose
        public String version;
    }

    @Expose
    public PushInfo pushInfo = null;

    public static final long INVALID_ID = 0;

    public Account() {
    }

    /**
     * The display name starts out equal to the login.
     */
    public Account(String login, String issuer) {
        this.login = login;
        this.issuer = issuer;
        this.name = login;
    }

    /**
     * Copies the base fields and keeps the id; pushInfo ends up as the same object, not a copy.
     */
    public Account(Account a) {
        super(a);
        pushInfo = a.pushInfo;
        id = a.id;
    }

    /**
     * A plain BaseAccount has no id, so the copy is treated as unsaved.
     */
    public Account(BaseAccount a) {
        super(a);
        id = INVALID_ID;
    }
}
