/*
 * Shared HMAC-based code generation for the HOTP and TOTP subclasses. The constructor fixes the
 * HMAC algorithm, key and digit count, and generate maps an 8-byte counter to a zero-padded
 * decimal code. Subclasses choose which counter to feed in, either an incremented stored value or
 * a time step. The Mac object and the output buffer are reused across calls, which is why generate
 * is synchronized.
 */
package ru.valvaria.a2fa.otp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class OtpGenerator {

    public static final int DEFAULT_DIGITS = 6;
    /**
     * Must stay in step with the switch in the constructor, which throws for any other length.
     */
    public static final Set<Integer> AVAILABLE_DIGITS = new HashSet<Integer>() {{
        add(6);
        add(7);
        add(8);
    }};
    public static final HmacAlg DEFAULT_HMAC_ALG = HmacAlg.SHA1;

    private final Mac m_mac;
    private final int m_digits;
    private final int m_modDivisor;
    /**
     * Sized to the MAC output; it holds first the 8 counter bytes and then the MAC result.
     */
    private final byte[] m_buffer;
    private final Key m_key;


    public int digits() {
        return m_digits;
    }


    /**
     * Returns null for a generator that is not a TotpGenerator; hotp works the same way for
     * HotpGenerator.
     */
    public TotpGenerator totp() {
        return this instanceof TotpGenerator ? (TotpGenerator) this : null;
    }


    public HotpGenerator hotp() {
        return this instanceof HotpGenerator ? (HotpGenerator) this : null;
    }


    protected OtpGenerator(HmacAlg hmacAlg, int digits, byte[] secret) throws NoSuchAlgorithmException {
        m_mac = Mac.getInstance(hmacAlg.toString());

        // The divisor is 10 to the power of digits, so the modulo in generate keeps exactly that
        // many low decimal digits.
        switch (digits) {
            case 6: {
                m_modDivisor = 1000000;
                break;
            }
            case 7: {
                m_modDivisor = 10000000;
                break;
            }
            case 8: {
                m_modDivisor = 100000000;
                break;
            }
            default: {
                throw new IllegalArgumentException("Password length must be between 6 and 8 digits.");
            }
        }

        m_digits = digits;
        m_buffer = new byte[m_mac.getMacLength()];
        m_key = new SecretKeySpec(secret, hmacAlg.toString());
    }


    synchronized protected String generate(final long counter) throws InvalidKeyException {
        m_mac.init(m_key);

        // Writes the counter big-endian into the first eight bytes.
        m_buffer[0] = (byte) ((counter & 0xFF00000000000000L) >>> 56);
        m_buffer[1] = (byte) ((counter & 0x00FF000000000000L) >>> 48);
        m_buffer[2] = (byte) ((counter & 0x0000FF0000000000L) >>> 40);
        m_buffer[3] = (byte) ((counter & 0x000000FF00000000L) >>> 32);
        m_buffer[4] = (byte) ((counter & 0x00000000FF000000L) >>> 24);
        m_buffer[5] = (byte) ((counter & 0x0000000000FF0000L) >>> 16);
        m_buffer[6] = (byte) ((counter & 0x000000000000FF00L) >>> 8);
        m_buffer[7] = (byte) (counter & 0x00000000000000FF);

        // Only those 8 bytes are hashed, even though the buffer may be longer.
        m_mac.update(m_buffer, 0, 8);

        try {
            // Overwrites the buffer with the MAC, which always fits because the buffer was sized
            // from getMacLength.
            m_mac.doFinal(m_buffer, 0);
        } catch (ShortBufferException e) {
            throw new RuntimeException(e); // should never happen
        }

        // The low four bits of the last MAC byte give an offset from 0 to 15, so reading four
        // bytes from it stays within even the 20-byte SHA1 output.
        int offset = m_buffer[m_buffer.length - 1] & 0xf;

        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value and its
        // remainder are never negative.
        int binary = ((m_buffer[offset] & 0x7f) << 24) |
                ((m_buffer[offset + 1] & 0xff) << 16) |
                ((m_buffer[offset + 2] & 0xff) << 8) |
                (m_buffer[offset + 3] & 0xff);

        int otpValue = binary % m_modDivisor;

        // Left-pads with zeros, e.g. a value of 4567 with 6 digits becomes "004567".
        return String.format("%0" + m_digits + "d", otpValue);
    }


    public enum HmacAlg {
        SHA1("HmacSHA1"),
        SHA256("HmacSHA256"),
        SHA512("HmacSHA512");

        private final String alg;

        HmacAlg(String alg) {
            this.alg = alg;
        }

        @Override
        public String toString() {
            return alg;
        }

        /**
         * Matches the JCA name such as "HmacSHA256", not the bare "SHA256" used in otpauth URIs.
         */
        public static HmacAlg fromString(String name) {
            for (HmacAlg value : values()) {
                if (value.toString().equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }
}
