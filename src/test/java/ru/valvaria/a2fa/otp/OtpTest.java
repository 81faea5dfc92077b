/*
 * Checks the OTP building blocks and the otpauth link parser. Base32, TOTP and HOTP are tested
 * against the standard test vectors. Otp.accountFromUrl is tested on valid links, on its exact
 * error messages for bad fields, and on links it does not support.
 */
package ru.valvaria.a2fa.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.tools.Base32;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {
    /**
     * Base32 form of the ASCII bytes "12345678901234567890", as the Base32 test asserts. The link
     * tests reuse it as a valid secret.
     */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void base32DecodesRfc4648AndRefusesOtherCharacters() {
        // Padded upper-case input and unpadded lower-case input must both decode. A '1' is outside
        // the Base32 alphabet and must be refused.
        assertArrayEquals(ascii("foobar"), Base32.decode("MZXW6YTBOI======"));
        assertArrayEquals(ascii("foob"), Base32.decode("mzxw6yq"));
        assertArrayEquals(ascii("12345678901234567890"), Base32.decode(SECRET));
        assertThrows(IllegalArgumentException.class, () -> Base32.decode("MZXW1"));
    }

    @Test
    public void totpMatchesRfc6238Vectors() throws Exception {
        // A 70-character seed, cut to 20, 32 or 64 bytes, so that each key is as long as its hash
        // output.
        String seed = "1234567890".repeat(7);
        Object[][] algs = {{OtpGenerator.HmacAlg.SHA1, 20, new String[] {"94287082", "07081804", "65353130"}},
                {OtpGenerator.HmacAlg.SHA256, 32, new String[] {"46119246", "68084774", "77737706"}},
                {OtpGenerator.HmacAlg.SHA512, 64, new String[] {"90693936", "25091201", "47863826"}}};
        long[] times = {59L, 1111111109L, 20000000000L};
        for (Object[] alg : algs) {
            byte[] key = ascii(seed.substring(0, (Integer) alg[1]));
            TotpGenerator generator = new TotpGenerator((OtpGenerator.HmacAlg) alg[0], 8, key, 30);
            for (int i = 0; i < times.length; i++) {
                // Times are in seconds, so they are multiplied by 1000 for Date. 20000000000 *
                // 1000 still fits in a long.
                TotpGenerator.Code code = generator.generate(new Date(times[i] * 1000));
                assertEquals(alg[0] + " at " + times[i], ((String[]) alg[2])[i], code.code);
                // liveDate must be the end of the current 30 s window. At t = 59, 59 / 30 = 1, so
                // (1 + 1) * 30 * 1000 = 60000 ms. At t = 1111111109 the window ends at
                // 1111111110000 ms.
                assertEquals((times[i] / 30 + 1) * 30 * 1000, code.liveDate.getTime());
            }
        }
    }

    @Test
    public void hotpMatchesRfc4226VectorsAndAdvancesItsCounter() throws Exception {
        String[] expected = {"287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        // The counter starts at 0, so the first call must give the code for counter 0. After i + 1
        // calls the counter must read i + 1.
        HotpGenerator generator = new HotpGenerator(OtpGenerator.HmacAlg.SHA1, 6, ascii("12345678901234567890"), 0);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], generator.generateNew());
            assertEquals(i + 1, generator.counter());
        }
    }

    @Test
    public void parsesOtpauthLinks() throws Exception {
        // The label "Svc: user" is split at the colon into issuer "Svc" and name "user", without
        // the space. The query parameters override the default digits, period and algorithm.
        Account a = Otp.accountFromUrl("otpauth://totp/Svc:%20user?secret=" + SECRET + "&digits=8&period=60&algorithm=SHA512");
        assertEquals("Svc", a.issuer);
        assertEquals("user", a.name);
        assertEquals(8, a.otp.digits);
        assertEquals(60, a.otp.t.period);
        assertEquals(OtpGenerator.HmacAlg.SHA512, a.otp.hmacAlg);

        // The issuer parameter sets the issuer here, and the lower-case secret is accepted. With
        // no algorithm given, SHA1 is used.
        a = Otp.accountFromUrl("otpauth://hotp/Svc%20user?secret=" + SECRET.toLowerCase() + "&issuer=Other&counter=3");
        assertEquals("Other", a.issuer);
        assertEquals("user", a.name);
        assertEquals(3, a.otp.h.counter);
        assertEquals(OtpGenerator.HmacAlg.SHA1, a.otp.hmacAlg);
        // With no issuer in the label or the parameters, the issuer is an empty string, not null.
        assertEquals("", Otp.accountFromUrl("otpauth://totp/user?secret=" + SECRET).issuer);
    }

    @Test
    public void refusesBadOtpauthLinks() {
        String[][] invalid = {
                {"otpauth://totp/Svc:user", "Field 'secret' is missing"},
                {"otpauth://totp/Svc:user?secret=ABC1", "Field 'secret' is invalid"},
                {"otpauth://totp/Svc:user?secret=" + SECRET + "&digits=9", "Field 'digits' has invalid value: 9"},
                {"otpauth://totp/Svc:user?secret=" + SECRET + "&period=0", "Field 'period' has invalid value: 0"},
                {"otpauth://totp/Svc:user?secret=" + SECRET + "&algorithm=sha1", "Field 'algorithm' has invalid value: sha1"},
                {"otpauth://hotp/Svc:user?secret=" + SECRET, "Field 'counter' is missing"},
        };
        for (String[] c : invalid) {
            // The URL is passed as the assertion message so that a failure names the link. The
            // error text must match exactly, and a lower-case "sha1" counts as invalid even though
            // a lower-case secret does not.
            assertEquals(c[1], assertThrows(c[0], IllegalArgumentException.class, () -> Otp.accountFromUrl(c[0])).getMessage());
        }
        // These cases must throw UnsupportedFormatException, not IllegalArgumentException: an
        // unknown OTP type, a label containing a slash, and a link with another scheme.
        for (String url : new String[] {"otpauth://motp/Svc:user?secret=" + SECRET, "otpauth://totp/a/b?secret=" + SECRET,
                "jasticket://1?address=x"}) {
            assertThrows(url, Otp.UnsupportedFormatException.class, () -> Otp.accountFromUrl(url));
        }
        // requestTypeFromUrl returns null for an https link rather than throwing.
        assertEquals(null, Otp.requestTypeFromUrl("https://example.com"));
    }
}
