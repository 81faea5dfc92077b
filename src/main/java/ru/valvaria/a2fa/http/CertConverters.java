/*
 * Converts X509 certificates to and from PEM-style text so Room can keep them in a TEXT column.
 * fromX509Certificate Base64-encodes the DER bytes on one line between the BEGIN and END markers,
 * and toX509Certificate hands that text back to an X.509 CertificateFactory. Each returns null
 * when encoding or parsing fails.
 */
package ru.valvaria.a2fa.http;

import android.util.Base64;

import androidx.room.TypeConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertConverters {
    /**
     * Together with NO_WRAP, the newline in each marker gives exactly three lines: header, Base64
     * body and footer, which the X.509 factory reads as PEM.
     */
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
    private static final String END_CERT = "\n-----END CERTIFICATE-----";

    @TypeConverter
    public String fromX509Certificate(X509Certificate x509Certificate) {
        try {
            return BEGIN_CERT +
                    Base64.encodeToString(x509Certificate.getEncoded(),
                            Base64.NO_WRAP) + END_CERT;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @TypeConverter
    public X509Certificate toX509Certificate(String value) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // value must be non-null, because getBytes would throw a NullPointerException, which
            // the catch does not cover. Rows read back always supply text, since the x509Cert
            // column is NOT NULL.
            try (BufferedInputStream in = new BufferedInputStream(
                            new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)))) {
                return (X509Certificate) certificateFactory.generateCertificate(in);
            }
        } catch (CertificateException | IOException e) {
            return null;
        }
    }
}
