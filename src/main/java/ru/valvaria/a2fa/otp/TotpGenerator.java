/*
 * Produces time-based codes: generate(Date) turns a moment into a step number of period seconds,
 * gets the code for that step from OtpGenerator, and pairs it with the moment the next step
 * begins.
 */
package ru.valvaria.a2fa.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class TotpGenerator extends OtpGenerator {

    public static final long DEFAULT_PERIOD = 30;
    private final long m_period;


    public TotpGenerator(HmacAlg alg, int digits, byte[] secret, long period) throws NoSuchAlgorithmException {
        super(alg, digits, secret);
        m_period = period;
    }


    public long period() {
        return m_period;
    }


    synchronized public Code generate(Date date) throws InvalidKeyException {
        // Example: 1000000000000 ms is 1000000000 s; with period 30 the counter is 33333333 and
        // the code expires at 1000000020000 ms, the next multiple of 30 s.
        long time = date.getTime() / 1000;
        long counter = time / m_period;
        long nextTimeMoment = (time / m_period * m_period + m_period) * 1000;
        return new Code(generate(counter), new Date(nextTimeMoment));
    }


    public static class Code {
        public final String code;
        public final Date liveDate;


        public Code(final String code, final Date liveDate) {
            this.code = code;
            this.liveDate = liveDate;
        }
    }
}
