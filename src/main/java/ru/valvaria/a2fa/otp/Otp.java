/*
 * Parses scanned or pasted URIs into app objects and builds code generators from stored accounts.
 * requestTypeFromUrl picks a handler by URI scheme. accountFromUrl turns an otpauth URI into a
 * non-editable Account, storing the Base32 secret re-encoded as Base64, and
 * jasAccountTicketFromUrl turns a jasticket URI into a JasAccountTicket. create reverses the
 * storage step: it decodes the Base64 secret and chooses HotpGenerator or TotpGenerator.
 * accountFromUrl calls create last, so it returns an account only when a generator can actually be
 * built.
 */
package ru.valvaria.a2fa.otp;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.tools.Base32;

public class Otp {

    // static API

    public static RequestType requestTypeFromUrl(String url) {
        // Returns null when the scheme matches neither RequestType, including a URI with no
        // scheme, because fromScheme then finds no equal value.
        String scheme = Uri.parse(url).getScheme();
        return RequestType.fromScheme(scheme);
    }


    public static Account accountFromUrl(String url) throws IllegalArgumentException, UnsupportedFormatException {
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        // The constant is compared on the left, so a null scheme raises the format exception
        // rather than a NullPointerException.
        if (!RequestType.OTPAUTH.scheme().equals(scheme))
            throw new UnsupportedFormatException("Invalid scheme: " + scheme + ". Required: " + RequestType.OTPAUTH.scheme());

        BaseAccount.OtpInfo otp = new BaseAccount.OtpInfo();

        String type = uri.getHost();
        otp.type = Type.fromString(type);
        if (otp.type == null) throw new UnsupportedFormatException("Invalid type: " + type);

        List<String> pathSegments = uri.getPathSegments();
        // Exactly one path segment, the label, is accepted; a missing label or a nested path is
        // rejected.
        if (pathSegments == null || pathSegments.size() != 1) throw new UnsupportedFormatException();

        String name = pathSegments.get(0);
        String issuer = null;

        // Splits the label on the first colon, falling back to the first space: "Example:alice"
        // gives issuer "Example" and name "alice", while a label with neither separator leaves
        // issuer null.
        int issuerEndIndex = name.indexOf(':');
        if (issuerEndIndex == -1) issuerEndIndex = name.indexOf(' ');
        if (issuerEndIndex != -1) {
            issuer = name.substring(0, issuerEndIndex);
            name = name.substring(issuerEndIndex + 1);
        }

        // Drops the spaces left after the separator, so "Example: alice" also yields "alice".
        while (name.startsWith(" ")) {
            name = name.substring(1);
        }

        otp.secret = uri.getQueryParameter("secret");
        if (otp.secret == null) throw new IllegalArgumentException("Field 'secret' is missing");
        try {
            // Stored secrets are Base64 to match the decode in create; any Base32 decoding failure
            // is reported as an invalid secret.
            otp.secret = Base64.encodeToString(Base32.decode(otp.secret), Base64.DEFAULT);
        } catch (Exception ignore) {
            throw new IllegalArgumentException("Field 'secret' is invalid");
        }

        String issuerParam = uri.getQueryParameter("issuer");
        // An explicit issuer parameter overrides the label prefix, and the issuer becomes an empty
        // string when neither is given.
        if (issuerParam != null) issuer = issuerParam;
        if (issuer == null) issuer = "";

        otp.hmacAlg = OtpGenerator.DEFAULT_HMAC_ALG;
        String alg = uri.getQueryParameter("algorithm");
        // Names are matched exactly and case-sensitively, so "sha256" is rejected; an absent
        // parameter keeps the SHA1 default.
        if (alg != null) switch (alg) {
            case "SHA1": {
                otp.hmacAlg = OtpGenerator.HmacAlg.SHA1;
                break;
            }

            case "SHA256": {
                otp.hmacAlg = OtpGenerator.HmacAlg.SHA256;
                break;
            }

            case "SHA512": {
                otp.hmacAlg = OtpGenerator.HmacAlg.SHA512;
                break;
            }

            default: {
                throw new IllegalArgumentException("Field 'algorithm' has invalid value: " + alg);
            }
        }

        otp.digits = OtpGenerator.DEFAULT_DIGITS;
        String digits = uri.getQueryParameter("digits");
        if (digits != null) {
            try {
                otp.digits = Integer.parseInt(digits);
            } catch (Exception ignore) {
                throw new IllegalArgumentException("Field 'digits' is invalid");
            }
            // Parsed digits must be 6, 7 or 8, the only lengths OtpGenerator's constructor
            // accepts.
            if (!OtpGenerator.AVAILABLE_DIGITS.contains(otp.digits))
                throw new IllegalArgumentException("Field 'digits' has invalid value: " + otp.digits);
        }

        if (otp.type == Type.TOTP) {
            otp.t = new BaseAccount.OtpInfo.T();
            otp.t.period = TotpGenerator.DEFAULT_PERIOD;
            String period = uri.getQueryParameter("period");
            if (period != null) {
                try {
                    otp.t.period = Long.parseLong(period);
                } catch (Exception ignore) {
                    throw new IllegalArgumentException("Field 'period' is invalid");
                }
                // Zero and negative periods are rejected here because TotpGenerator divides by the
                // period.
                if (otp.t.period <= 0)
                    throw new IllegalArgumentException("Field 'period' has invalid value: " + otp.t.period);
            }
        }

        if (otp.type == Type.HOTP) {
            otp.h = new BaseAccount.OtpInfo.H();
            String counter = uri.getQueryParameter("counter");
            // HOTP requires an explicit counter, whereas a TOTP period falls back to a default.
            if (counter == null) throw new IllegalArgumentException("Field 'counter' is missing");
            try {
                otp.h.counter = Long.parseLong(counter);
            } catch (Exception ignore) {
                throw new IllegalArgumentException("Field 'counter' is invalid");
            }
        }

        Account account = new Account(name, issuer);
        account.editable = false;
        account.otp = otp;

        // reject accounts for which no generator can be built
        if (create(account) == null) throw new IllegalArgumentException();

        return account;
    }


    public static JasAccountTicket jasAccountTicketFromUrl(String url) throws IllegalArgumentException, UnsupportedFormatException {
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        if (!RequestType.JAS_ACCOUNT_TICKET.scheme().equals(scheme))
            throw new UnsupportedFormatException("Invalid scheme: " + scheme + ". Required: " + RequestType.JAS_ACCOUNT_TICKET.scheme());

        String reqId = uri.getHost();
        if (reqId == null) throw new UnsupportedFormatException();

        String jasAddress = uri.getQueryParameter("address");
        if (jasAddress == null) throw new IllegalArgumentException("Field 'address' is missing");

        String key = uri.getQueryParameter("key");
        // The key is optional and stays null when absent; when present it is kept as raw
        // Base32-decoded bytes, not re-encoded as Base64 like OTP secrets.
        byte[] keyBytes = null;
        if (key != null) {
            try {
                keyBytes = Base32.decode(key);
            } catch (Exception ignore) {
                throw new IllegalArgumentException("Field 'key' is invalid");
            }
        }

        JasAccountTicket rt = new JasAccountTicket();
        rt.reqID = reqId;
        rt.jasAddress = jasAddress;
        rt.key = keyBytes;

        String pinLen = uri.getQueryParameter("pinLen");
        if (pinLen != null) {
            try {
                // An unparsable pinLen is ignored, which leaves the ticket's field at its default
                // value.
                rt.pinLen = Integer.parseInt(pinLen);
            } catch (Exception ignore) {
                // just ignore
            }
        }

        return rt;
    }


    /**
     * Returns null instead of throwing for a missing otp block, bad Base64, a missing h or t
     * section for the type, any exception from the generator constructors, or a type that is
     * neither HOTP nor TOTP.
     */
    public static OtpGenerator create(Account account) {
        OtpGenerator generator = null;
        try {
            if (account.otp == null) return null;
            byte[] secret = Base64.decode(account.otp.secret, Base64.DEFAULT);
            if (account.otp.type == Type.HOTP) {
                generator = new HotpGenerator(account.otp.hmacAlg, account.otp.digits, secret, account.otp.h.counter);
            } else if (account.otp.type == Type.TOTP) {
                generator = new TotpGenerator(account.otp.hmacAlg, account.otp.digits, secret, account.otp.t.period);
            }
        } catch (Exception ignore) {
            // just ignore
        }
        return generator;
    }


    /**
     * Gson serializes the constants as the lowercase SerializedName values, which are also the
     * otpauth host strings matched by fromString.
     */
    public enum Type {
        @SerializedName("hotp") HOTP("hotp"),
        @SerializedName("totp") TOTP("totp");

        private final String type;


        Type(String type) {
            this.type = type;
        }


        @Override
        public String toString() {
            return type;
        }


        /**
         * Matching is case-sensitive, and unknown or null input returns null.
         */
        public static Type fromString(String type) {
            for (Type value : values()) {
                if (value.type.equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }


    public enum RequestType {
        OTPAUTH("otpauth"),
        JAS_ACCOUNT_TICKET("jasticket");

        private final String m_scheme;


        RequestType(String scheme) {
            m_scheme = scheme;
        }


        public String scheme() {
            return m_scheme;
        }


        public static RequestType fromScheme(String scheme) {
            for (RequestType value : values()) {
                if (value.m_scheme.equals(scheme)) return value;
            }
            return null;
        }
    }


    /**
     * Thrown when a URI's scheme, type or path shape is not one this parser handles; bad field
     * values use IllegalArgumentException instead.
     */
    public static class UnsupportedFormatException extends Exception {

        public UnsupportedFormatException() {
        }


        public UnsupportedFormatException(String errorMessage) {
            super(errorMessage);
        }
    }
}
