/*
 * Checks server chains first with the platform's default X509 trust manager and tries fallbacks
 * only when it rejects them. The first fallback reorders the chain and validates it with PKIX
 * against the KeyStore given to the constructor. The next rebuilds the chain upward from the first
 * certificate, taking each signer from the presented certificates, from the Cert database, or by
 * download from the CA Issuers URI. The rebuilt chain is checked by the default manager and then
 * by the KeyStore, and if every attempt fails the default manager's original exception is thrown.
 * Signers found among presented or downloaded certificates are saved through CertDao for later
 * handshakes.
 */
package ru.valvaria.a2fa.http;

import java.io.BufferedInputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ExtendedTrustManager implements X509TrustManager {
    private final KeyStore trustStore;
    private final X509TrustManager originalX509TrustManager;

    /**
     * Fetching the DAO opens the shared database. Its queries and transactions then run on the
     * handshake thread, and Room throws if that is the main thread.
     */
    private final CertDao certDao = CertDatabase.instance().certDao();

    public ExtendedTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = keyStore;
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        // A null KeyStore makes the factory use the platform's default trust anchors. The first
        // manager it returns is taken as the X509 one.
        factory.init((KeyStore) null);
        originalX509TrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            originalX509TrustManager.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            // Reordering puts the root in the last slot and each certificate it signs before it.
            X509Certificate[] orderedCertificates = reorderCertificateChain(certificates);
            // Collects the rebuilt chain leaf-first. Both inner fallbacks use this list, so the
            // last one validates whatever the rebuild appended.
            ArrayList<X509Certificate> resultCerts = new ArrayList<>();
            try {
                validateWithTrustStore(orderedCertificates);
            } catch (Exception ex) {
                try {
                    recreateCertificateChain(new Cert(orderedCertificates[0].getIssuerDN().toString(),
                            orderedCertificates[0].getSubjectDN().toString(), orderedCertificates[0]), certificates, resultCerts);
                    // The rebuilt chain may now reach a root the platform trusts even if the
                    // server's chain did not.
                    originalX509TrustManager.checkServerTrusted(resultCerts.toArray(new X509Certificate[0]), authType);
                } catch (Exception exc) {
                    try {
                        validateWithTrustStore(resultCerts.toArray(new X509Certificate[0]));
                    } catch (Exception exx) {
                        // Every fallback failed, so the caller sees the default manager's original
                        // rejection, not a fallback error.
                        throw e; // rethrow the system trust manager's failure
                    }
                    return;
                }
            }
            return;
        }
    }

    private void validateWithTrustStore(X509Certificate[] certificates) throws NoSuchAlgorithmException, CertificateException, InvalidAlgorithmParameterException, KeyStoreException, CertPathValidatorException {
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        // The certificate path keeps the order of the array, so the leaf must come first.
        CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(certificates));
        PKIXParameters params = new PKIXParameters(trustStore);
        // Revocation checking is off, so validation needs no network access for CRL or OCSP.
        params.setRevocationEnabled(false);
        validator.validate(certPath, params);
    }

    public void recreateCertificateChain(Cert cert, X509Certificate[] certs, ArrayList<X509Certificate> resultCerts) {
        X509Certificate result;
        resultCerts.add(cert.x509Cert);
        List<Cert> certsFromDB = certDao.getCertsBySubjectDN(cert.issuerDN);
        // The equality test stops the recursion at a self-signed root, which findSigner returns as
        // its own signer.
        if ((result = findSigner(cert.x509Cert, certs)) != null && !result.equals(cert.x509Cert)) {
            Cert newCert = new Cert(result.getIssuerDN().toString(), result.getSubjectDN().toString(), result);
            certDao.insertAll(newCert);
            recreateCertificateChain(newCert, certs, resultCerts);
        }else if ((result = findSigner(cert.x509Cert, certsFromDB)) != null) {
            Cert newCert = new Cert(result.getIssuerDN().toString(), result.getSubjectDN().toString(), result);
            recreateCertificateChain(newCert, certs, resultCerts);
        } else {
            // The URI is read from the certificate's toString text, so a provider whose text lacks
            // that label yields null and the rebuild ends here.
            String certAuthAddr = getCaAddr(cert.x509Cert.toString());
            if (certAuthAddr == null)
                return;
            // Any failure while opening the URL, downloading or parsing ends the chain silently at
            // the certificates gathered so far.
            try (BufferedInputStream inputStream = new BufferedInputStream(new URL(certAuthAddr).openStream())) {
                X509Certificate downloadedCert = (X509Certificate)CertificateFactory.getInstance("X.509")
                        .generateCertificate(inputStream);
                result = findSigner(cert.x509Cert, new X509Certificate[]{downloadedCert});
                if (result != null) {
                    Cert newCert = new Cert(result.getIssuerDN().toString(), result.getSubjectDN().toString(), result);
                    certDao.insertAll(newCert);
                    recreateCertificateChain(newCert, certs, resultCerts);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    // Extracts the CA Issuers URI from the certificate's text dump, up to the end of that line
    private String getCaAddr(String info) {
        try {
            int prefixIndex = info.indexOf("CA Issuers - URI:");
            // The label is 17 characters, so the address starts right after "URI:" and ends before
            // the next newline. If the label is missing, indexOf returns -1 and substring(-1)
            // throws. If no newline follows, the end falls before the start and substring throws.
            // Either way the method returns null.
            return info.substring(prefixIndex + 17, info.substring(prefixIndex).indexOf('\n') + prefixIndex);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Example: presented [leaf, root, inter] gives root in slot 2, inter in slot 1 and leaf in
     * slot 0. If a link in the chain is missing, the loop breaks early and the leading slots stay
     * null. With no root found, the input array is returned unchanged.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] certificates) {
        List<X509Certificate> certList = Arrays.asList(certificates);
        int length = certificates.length;
        X509Certificate[] reorderedCerts = new X509Certificate[length];
        int pos = length - 1;
        X509Certificate currentCert = findRootCert(certList);
        if (currentCert == null)
            return certificates;
        reorderedCerts[pos] = currentCert;
        do {
            if ((currentCert = findSignedCert(currentCert, certList)) == null)
                break;
            reorderedCerts[--pos] = currentCert;
        } while (pos > 0);
        return reorderedCerts;
    }

    /**
     * Returns the first certificate that has no signer in the list or that signs itself.
     */
    private X509Certificate findRootCert(List<X509Certificate> certs) {
        for (final X509Certificate cert : certs) {
            X509Certificate signer = findSigner(cert, certs.toArray(new X509Certificate[0]));
            if (signer == null || signer.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    private X509Certificate findSignedCert(X509Certificate cert, List<X509Certificate> certs) {
        for (X509Certificate signed : certs) {
            Principal subject = cert.getSubjectDN();
            Principal signedIssuer = signed.getIssuerDN();
            // Excluding the certificate itself keeps a self-signed root from being found as its
            // own child. A matching DN still needs a signature that verifies.
            if (signedIssuer.equals(subject) && !signed.equals(cert)) {
                try {
                    signed.verify(cert.getPublicKey());
                    return signed;
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    private X509Certificate findSigner(X509Certificate signed, X509Certificate[] certs) {
        // A self-signed certificate in the array can be returned as its own signer, so callers
        // compare the result with the input.
        for (X509Certificate signer : certs) {
            Principal issuer = signed.getIssuerDN();
            Principal signerSubject = signer.getSubjectDN();
            if (signerSubject.equals(issuer)) {
                try {
                    signed.verify(signer.getPublicKey());
                    return signer;
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    private X509Certificate findSigner(X509Certificate signed, List<Cert> certs) {
        for (Cert signer : certs) {
            // DNs are compared as strings, and self-signed rows are skipped so walking up through
            // stored certificates stops below the root.
            if (signer.getSubjectDN().equals(signed.getIssuerDN().toString())
                    && !Objects.equals(signer.subjectDN, signer.issuerDN)) {
                try {
                    signed.verify(signer.x509Cert.getPublicKey());
                    return signer.x509Cert;
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
}
