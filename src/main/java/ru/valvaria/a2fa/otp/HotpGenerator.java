/*
 * Produces counter-based codes: each generateNew call derives the code for the next counter value
 * through OtpGenerator's HMAC routine and then stores that value.
 */
package ru.valvaria.a2fa.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class HotpGenerator extends OtpGenerator {

    public static final long REGENERATE_DELAY_SECONDS = 5;
    private long m_counter;


    public HotpGenerator(HmacAlg alg, int digits, byte[] secret, long counter) throws NoSuchAlgorithmException {
        super(alg, digits, secret);
        m_counter = counter;
    }


    public long counter() {
        return m_counter;
    }


    /**
     * The counter is stored only after generate succeeds, so a thrown InvalidKeyException leaves
     * it unchanged; a stored 5 yields the code for 6 and then holds 6.
     */
    public synchronized String generateNew() throws InvalidKeyException {
        long newCounter = m_counter + 1;
        String newCode = generate(newCounter);
        m_counter = newCounter;
        return newCode;
    }
}
