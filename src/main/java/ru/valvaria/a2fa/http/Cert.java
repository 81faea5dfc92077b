package ru.valvaria.a2fa.http;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.security.cert.X509Certificate;

/**
 * A certificate kept in CertDatabase, with the issuer and subject names it is looked up by.
 */
@Entity
@TypeConverters(CertConverters.class)
public class Cert {
    public String issuerDN;
    public String subjectDN;
    @PrimaryKey
    @NonNull
    public X509Certificate x509Cert;

    public Cert(String issuerDN, String subjectDN, @NonNull X509Certificate x509Cert) {
        this.issuerDN = issuerDN;
        this.subjectDN = subjectDN;
        this.x509Cert = x509Cert;
    }

    public String getIssuerDN() { return issuerDN; }

    public String getSubjectDN() { return subjectDN; }
}
