/*
 * Keeps the account list and the app PIN in memory and persists both as one JSON document in a
 * single encrypted file under the profile path. initialize must run first: it loads the RSA key
 * pair, reads and decrypts the file, and sets m_content and m_lastAccountID, which the other
 * methods rely on. Most changes are built into a new DataContent and saved before being swapped
 * into m_content, so a failed save leaves memory as it was. Account list changes are published
 * through LiveData, while results and errors go to a ResHandler callback.
 */
package ru.valvaria.a2fa.data;

import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class AccountsLiveData {
    /**
     * Result of checkPin. The no-argument form means a match and leaves the inherited fields at
     * zero and null; the other form carries the failure count, the unlock time from makeUnlockTime
     * and the last successful entry time.
     */
    public static class CheckPinResult extends AppPinInfo {
        public final boolean ok;

        CheckPinResult() {
            ok = true;
        }

        CheckPinResult(int failedCount, Date unlockTime, Date enterTime) {
            super(failedCount, unlockTime, enterTime);
            ok = false;
        }
    }

    /**
     * Snapshot of PIN attempt state for callers; unlockTime is null when no wait applies.
     */
    public static class AppPinInfo {
        AppPinInfo() {
            failedCount = 0;
            unlockTime = enterTime = null;
        }

        AppPinInfo(int failedCount, Date unlockTime, Date enterTime) {
            this.failedCount = failedCount;
            this.unlockTime = unlockTime;
            this.enterTime = enterTime;
        }

        public int failedCount;
        public Date unlockTime;
        public Date enterTime;
    }

    /**
     * Confirmation state for one account, keyed by m_accountId; the setters return true only when
     * a field actually changed.
     */
    public static class JasAccountState {
        public JasAccountState(long accountId) {
            m_accountId = accountId;
        }

        public final long m_accountId;

        /**
         * Each state carries a string resource id for display; NONE carries 0 instead of a
         * resource id.
         */
        public enum ConfirmState {
            NONE(0),
            UPDATING(R.string.confirmState_UPDATING),
            AVAILABLE(R.string.confirmState_AVAILABLE),
            UNAVAILABLE(R.string.confirmState_UNAVAILABLE),
            AVAILABLE_ERROR(R.string.confirmState_AVAILABLE_ERROR),
            CONFIRM_PROGRESS(R.string.confirmState_CONFIRM_PROGRESS);

            ConfirmState(int stringId) {
                m_stringId = stringId;
            }

            public int stringId() {
                return m_stringId;
            }

            private final int m_stringId;
        }

        public ConfirmState m_confirmState = ConfirmState.UPDATING;
        public String m_activeSessionId = null;
        public String m_activeMetaData = null;
        public long m_activeTime = 0;

        public String m_confirmedSessionId = null;
        public ru.valvaria.a2fa.tools.Error.Info m_errorBody = null;

        public boolean setConfirmState(ConfirmState confirmState) {
            return setConfirmState(confirmState, null);
        }

        /**
         * Applies the state when it differs from the current one, or when it is AVAILABLE_ERROR
         * with an error body not equal to the stored one, so a new error replaces an old one even
         * without a state change. Any change clears m_activeSessionId and stores error, which is
         * null through the one-argument overload.
         */
        public boolean setConfirmState(ConfirmState confirmState, ru.valvaria.a2fa.tools.Error.Info error) {
            if ((confirmState == ConfirmState.AVAILABLE_ERROR && !error.equals(m_errorBody)) ||
                    m_confirmState != confirmState) {
                m_confirmState = confirmState;
                m_activeSessionId = null;
                m_errorBody = error;
                return true;
            }
            return false;
        }

        /**
         * Returns false and changes nothing when the state is already AVAILABLE for the same
         * session id; otherwise records the session, its metadata and its time, and returns true.
         */
        public boolean setAvailable(String sessionId, String metaData, long time) {
            if (m_confirmState == ConfirmState.AVAILABLE && m_activeSessionId.equals(sessionId)) {
                return false;
            }
            m_confirmState = ConfirmState.AVAILABLE;
            m_activeSessionId = sessionId;
            m_activeMetaData = metaData;
            m_activeTime = time;
            return true;
        }
    }

    /**
     * Read-only view of the account list; initialize, put and remove post to it, but
     * saveNewPositions, setHotpCounter and setJasTotpLastLiveDate do not.
     */
    public LiveData<List<Account>> accounts() {
        return m_dataAccounts;
    }

    /**
     * Handed out for others to set; nothing in this class posts to it.
     */
    public MutableLiveData<Long> addedAccount() {
        return m_dataAddedAccount;
    }

    /**
     * Handed out for others to set; nothing in this class posts to it.
     */
    public MutableLiveData<List<JasAccountState>> jasAccountStates() {
        return m_dataJasAccountStates;
    }

    /**
     * Loads stored data on the app thread pool and returns at once. The completion receives the
     * list before the LiveData is posted. On any failure it receives null and the exception, and
     * m_content keeps its old value if the failure happened before the assignment.
     */
    public void initialize(ResHandler<List<Account>> completion) {
        App.instance().threadPool().execute(() -> {
            try {
                loadKey();

                DataContent content;
                // A missing file is treated as an empty store, not an error; save passes true to
                // getProfilePath where this passes false.
                File path = App.instance().getProfilePath(false);
                File file = new File(path, m_accountsFilename);
                if (!file.exists()) {
                    content = new DataContent();
                    content.accounts = new ArrayList<>();
                } else {
                    FileInputStream ins = new FileInputStream(file);
                    try {
                        content = loadFromStream(ins);
                    } finally {
                        ins.close();
                    }
                }
                m_content = content;

                //init property from loaded accounts
                m_lastAccountID = 0;
                // Resumes id numbering after the largest stored id. For example, ids 2, 7 and 5
                // give 7, so the next new account gets 8; an empty list gives 0 and a first id of
                // 1.
                for (Account account : content.accounts) {
                    if (account.id > m_lastAccountID) {
                        m_lastAccountID = account.id;
                    }
                }

                // deliver accounts first
                completion.handle(content.accounts, null);

                // deliver accounts later to all data subscribers
                m_dataAccounts.postValue(content.accounts);
            } catch (Exception e) {
                // Covers key parsing, file I/O, decryption and JSON errors alike.
                completion.handle(null, e);
            }
        });
    }

    /**
     * Builds the RSA key pair from two Base64 string resources: the public key in X.509 form and
     * the private key in PKCS#8 form. encrypt needs the public key and decrypt needs the private
     * one, so this must run before any load or save.
     */
    private void loadKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] pub = Base64.decode(App.instance().getString(R.string.master_pubKey), Base64.DEFAULT);

        KeyFactory factory = KeyFactory.getInstance("RSA");
        m_masterPublicKey = factory.generatePublic(new X509EncodedKeySpec(pub));

        byte[] prv = Base64.decode(App.instance().getString(R.string.master_prKey), Base64.DEFAULT);
        m_masterPrivateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(prv));
    }

    /**
     * Adds or replaces an account, saves, and reports its id. Runs synchronously on the calling
     * thread and calls completion before returning. The passed account object is itself given its
     * id, name and dates and placed in the list before the save is attempted, so those assignments
     * remain even if saving fails.
     */
    public void put(Account account, BaseAccount.IdenticalTokensSolution identicalSolution, ResHandler<Long> completion) {
        try {
            Account overwrite = null;
            int overwriteIndex = -1;
            List<Account> accounts;
            // Working on a copy keeps the list in m_content untouched until the save succeeds.
            if (m_content.accounts == null) {
                accounts = new ArrayList<>();
            } else {
                accounts = new ArrayList<>(m_content.accounts);
            }
            long lastAccountID = m_lastAccountID;

            // An unsaved account (id 0) is matched against existing ones by login, issuer and
            // type. Tokens are compared only for MOBILE accounts where both sides have jas data,
            // and then tokenUID and address must also match.
            if (account.id == Account.INVALID_ID) {
                for (int i = 0; i != accounts.size(); ++i) {
                    Account a = accounts.get(i);
                    if (a.login.equals(account.login) && a.issuer.equals(account.issuer) && a.type.equals(account.type) &&
                            (a.jas == null || account.jas == null || account.type != BaseAccount.Type.MOBILE
                                    || (account.jas.tokenUID.equals(a.jas.tokenUID) && account.jas.address.equals(a.jas.address)))) {
                        overwrite = a;
                        overwriteIndex = i;
                        break;
                    }
                }
                if (overwrite != null) {
                    // UNKNOWN reports the duplicate by throwing IdenticalAccountException.
                    // OVERWRITE reuses the old id and list slot. Any other value drops the match
                    // and adds a new entry.
                    if (identicalSolution == BaseAccount.IdenticalTokensSolution.UNKNOWN) {
                        throw new IdenticalAccountException("equalsAccounts");
                    } else if (identicalSolution == BaseAccount.IdenticalTokensSolution.OVERWRITE) {
                        account.id = overwrite.id;
                        accounts.remove(overwriteIndex);
                        accounts.add(overwriteIndex, account);
                    } else {
                        overwrite = null;
                    }
                }
                if (overwrite == null) {
                    // Pre-increment: with lastAccountID at 4, the new account gets 5, and 5
                    // becomes the new last id.
                    account.id = ++lastAccountID;
                    accounts.add(account);
                }
            } else {
                // A known id replaces the entry with that id in place. An id that is not present
                // is appended and, if larger, raises lastAccountID so that later new ids don't
                // collide with it.
                for (int i = 0; i != accounts.size(); ++i) {
                    Account a = accounts.get(i);
                    if (a.id == account.id) {
                        overwrite = a;
                        accounts.remove(i);
                        accounts.add(i, account);
                        break;
                    }
                }
                if (overwrite == null) {
                    if (account.id > lastAccountID) {
                        lastAccountID = account.id;
                    }
                    accounts.add(account);
                }
            }
            // A replaced account keeps the stored display name and creation date, so any incoming
            // values for these are discarded.
            if (overwrite != null) {
                account.name = overwrite.name;
                account.date = overwrite.date;
            }
            if (account.date == null) {
                account.date = new Date();
            }
            // A HOTP account with no last-use date gets the epoch.
            if (account.otp != null && account.otp.type == Otp.Type.HOTP && account.otp.h.date == null) {
                account.otp.h.date = new Date(0);
            }

            // Saves first and commits to memory and LiveData only after that succeeds; if save
            // throws, neither m_content nor m_lastAccountID changes.
            DataContent content = new DataContent(m_content, accounts);
            save(content);
            m_content = content;
            m_lastAccountID = lastAccountID;
            m_dataAccounts.postValue(accounts);
            completion.handle(account.id, null);
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    /**
     * By default an identical account is overwritten rather than reported.
     */
    public void put(Account account, ResHandler<Long> completion) {
        put(account, BaseAccount.IdenticalTokensSolution.OVERWRITE, completion);
    }

    /**
     * Persists a reordered list exactly as given and throws instead of using a callback. It
     * neither posts to the LiveData nor checks ids against m_lastAccountID.
     */
    public void saveNewPositions(List<Account> accounts)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, BadPaddingException,
            IllegalBlockSizeException, InvalidKeyException {
        DataContent content = new DataContent(m_content, accounts);
        save(content);
        m_content = content;
    }

    /**
     * Records a HOTP counter and its date for one account. NoSuchElementException reaches
     * completion when the list is missing, the id is not found or the account is not HOTP. The
     * change is saved and kept in m_content but not posted to the accounts LiveData.
     */
    public void setHotpCounter(long accountID, long counter, Date date, ResHandler<Void> completion) {
        try {
            List<Account> accounts = m_content.accounts;
            if (accounts == null) {
                throw new NoSuchElementException();
            }
            int i = 0;
            while (i != accounts.size() && accounts.get(i).id != accountID) {
                ++i;
            }
            if (i == accounts.size()) {
                throw new NoSuchElementException();
            }
            Account oldAccount = accounts.get(i);

            if (oldAccount.otp == null || oldAccount.otp.type != Otp.Type.HOTP) {
                throw new NoSuchElementException();
            }
            // The replacement goes into a fresh list, so the list held by m_content stays as it is
            // until the save succeeds.
            Account newAccount = new Account(oldAccount);
            if (newAccount.otp != null) {
                newAccount.otp.h.counter = counter;
                // Stores a copy of the date, so later changes to the caller's Date object don't
                // alter the stored account.
                newAccount.otp.h.date = new Date(date.getTime());
            }

            accounts = new ArrayList<>(accounts);
            accounts.remove(i);
            accounts.add(i, newAccount);

            DataContent content = new DataContent(m_content, accounts);
            save(content);
            m_content = content;
            completion.handle(null, null);
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    /**
     * Uses the same lookup and save path as setHotpCounter, but requires jas data and stores the
     * given Date reference as totpLastLiveDate without copying it.
     */
    public void setJasTotpLastLiveDate(long accountID, Date date, ResHandler<Void> completion) {
        try {
            List<Account> accounts = m_content.accounts;
            if (accounts == null) {
                throw new NoSuchElementException();
            }
            int i = 0;
            while (i != accounts.size() && accounts.get(i).id != accountID) {
                ++i;
            }
            if (i == accounts.size()) {
                throw new NoSuchElementException();
            }
            Account oldAccount = accounts.get(i);

            if (oldAccount.jas == null) {
                throw new NoSuchElementException();
            }
            Account newAccount = new Account(oldAccount);
            if (newAccount.jas != null) {
                newAccount.jas.totpLastLiveDate = date;
            }
            accounts = new ArrayList<>(accounts);
            accounts.remove(i);
            accounts.add(i, newAccount);

            DataContent content = new DataContent(m_content, accounts);
            save(content);
            m_content = content;
            completion.handle(null, null);
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    /**
     * Deletes by id, saves, then posts the shorter list. m_lastAccountID is not lowered, so new
     * ids keep rising for the rest of the run; initialize recomputes it from the stored maximum,
     * so a removed top id can be handed out again after a restart.
     */
    public void remove(long accountID, ResHandler<Void> completion) {
        try {
            List<Account> accounts;
            if (m_content.accounts == null) {
                accounts = new ArrayList<>();
            } else {
                accounts = new ArrayList<>(m_content.accounts);
            }
            int i = 0;
            while (i != accounts.size() && accounts.get(i).id != accountID) {
                ++i;
            }
            if (i == accounts.size()) {
                throw new NoSuchElementException();
            }
            accounts.remove(i);
            DataContent content = new DataContent(m_content, accounts);
            save(content);
            m_content = content;
            m_dataAccounts.postValue(accounts);
            completion.handle(null, null);
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    public boolean isAppPinSet() {
        return m_content.appPin != null;
    }

    /**
     * Returns 0 when no PIN is set.
     */
    public int appPinLen() {
        return m_content.appPin != null ? m_content.appPin.pinLen : 0;
    }

    /**
     * The unlock time comes from makeUnlockTime: with failedCount 3 and failedTime t it is t plus
     * 30 s, while a count of 4 gives null.
     */
    public AppPinInfo appPinInfo() {
        if (m_content.appPin == null) {
            return new AppPinInfo();
        } else {
            return new AppPinInfo(m_content.appPin.failedCount, m_content.appPin.makeUnlockTime(),
                    m_content.appPin.enterTime);
        }
    }

    /**
     * Stores a new PIN as a PBKDF2 hash with a fresh 16-byte random salt, both Base64 encoded. The
     * previous failure count and failure time carry over through the AppPin constructor, and
     * enterTime becomes now.
     */
    public void setAppPin(String pin, ResHandler<Void> completion) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] saltBytes = new byte[16];
            random.nextBytes(saltBytes);

            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), saltBytes,
                    AppPin.keyIterations, AppPin.keyLen);
            // PBKDF2WithHmacSHA1 with 10 iterations and a key length of 512 bits yields a 64-byte
            // hash.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hashBytes = factory.generateSecret(spec).getEncoded();

            AppPin appPin = new AppPin(m_content.appPin, pin.length(),
                    Base64.encodeToString(hashBytes, Base64.DEFAULT), Base64.encodeToString(saltBytes, Base64.DEFAULT),
                    new Date(System.currentTimeMillis()));
            DataContent content = new DataContent(m_content, appPin);
            save(content);

            m_content = content;
            completion.handle(null, null);
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    /**
     * Hashes the entered PIN with the stored salt and compares the Base64 strings, which works
     * because both sides encode with the same flags. The hash is checked whatever the unlock time;
     * lockout timing is only reported in the result.
     */
    public void checkPin(String pin, ResHandler<CheckPinResult> completion) {
        try {
            if (m_content.appPin == null) {
                throw new Exception("Application password not set");
            }

            byte[] saltBytes = Base64.decode(m_content.appPin.pinSalt, Base64.DEFAULT);
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), saltBytes,
                    AppPin.keyIterations, AppPin.keyLen);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hashBytes = factory.generateSecret(spec).getEncoded();
            String hash = Base64.encodeToString(hashBytes, Base64.DEFAULT);

            if (hash.equals(m_content.appPin.pinHash)) {
                // enterTime is set on the current AppPin directly. It is saved only when the
                // failure count has to be reset; otherwise it lives in memory until the next save.
                m_content.appPin.enterTime = new Date(System.currentTimeMillis());
                if (m_content.appPin.failedCount > 0) {
                    AppPin appPin = new AppPin(m_content.appPin);
                    appPin.failedCount = 0;
                    appPin.failedTime = null;
                    DataContent content = new DataContent(m_content, appPin);
                    save(content);
                    m_content = content;
                }
                completion.handle(new CheckPinResult(), null);
            } else {
                // A miss increments the current count, stamps failedTime and saves. For example, a
                // third miss gives failedCount 3 and an unlock time 30 s after the failure.
                AppPin appPin = new AppPin(m_content.appPin);

                appPin.failedCount = m_content.appPin.failedCount + 1;
                appPin.failedTime = new Date();
                DataContent content = new DataContent(m_content, appPin);
                save(content);
                m_content = content;
                completion.handle(new CheckPinResult(appPin.failedCount, appPin.makeUnlockTime(),
                        m_content.appPin.enterTime), null);
            }
        } catch (Exception e) {
            completion.handle(null, e);
        }
    }

    /**
     * Reads the whole file in one call, sized by available(), and throws IOException if fewer
     * bytes arrive. An empty file gives empty content; otherwise the bytes are decrypted and
     * parsed as JSON.
     */
    private DataContent loadFromStream(FileInputStream ins)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        int size = ins.available();
        DataContent content;
        if (size == 0) {
            content = new DataContent();
            content.accounts = new ArrayList<>();
        } else {
            byte[] encData = new byte[size];
            int readed = ins.read(encData);
            if (readed != encData.length) {
                throw new IOException();
            }
            byte[] jsonBytes = decrypt(encData);
            String json = new String(jsonBytes, StandardCharset.UTF_8);
            content = m_gson.fromJson(json, DataContent.class);
            // Normalizes the parsed content: a missing object or list becomes empty, and a PIN
            // record lacking a hash or salt is dropped, so isAppPinSet reports no PIN.
            if (content == null) {
                content = new DataContent();
            }
            if (content.accounts == null) {
                content.accounts = new ArrayList<>();
            }
            if (content.appPin != null &&
                    (content.appPin.pinHash == null || content.appPin.pinSalt == null)) {
                content.appPin = null;
            }
        }
        return content;
    }

    private void save(DataContent content)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        File path = App.instance().getProfilePath(true);
        File file = new File(path, m_accountsFilename);
        String json = m_gson.toJson(content);
        byte[] jsonBytes = json.getBytes(StandardCharset.UTF_8);
        byte[] encData = encrypt(jsonBytes);
        FileOutputStream outs = new FileOutputStream(file, false);
        try {
            outs.write(encData);
        } finally {
            outs.close();
        }
    }

    /**
     * Hybrid encryption on each save: a fresh AES-128 key encrypts the data in CBC mode with a
     * random 16-byte IV, and that AES key is wrapped with the RSA public key. The output is the
     * wrapped key, then the IV, then the ciphertext; with a 2048-bit key the wrapped key is 256
     * bytes, so the ciphertext starts at byte 272.
     */
    private byte[] encrypt(byte[] data)
            throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        byte[] result;
        if (m_encrypt) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey key = keyGen.generateKey();

            Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipherRSA.init(Cipher.ENCRYPT_MODE, m_masterPublicKey);
            byte[] keyBytes = cipherRSA.doFinal(key.getEncoded());

            byte[] ivBytes = new byte[16];
            new SecureRandom().nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherAES.init(Cipher.ENCRYPT_MODE, key, iv);
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            outs.write(keyBytes);
            outs.write(ivBytes);
            CipherOutputStream outs2 = new CipherOutputStream(outs, cipherAES);
            outs2.write(data);
            // Closing the cipher stream writes the final padded block; calling toByteArray before
            // this would miss it.
            outs2.close();
            result = outs.toByteArray();
        } else {
            result = data;
        }
        return result;
    }

    /**
     * Reverses encrypt using the fixed layout, where entryEncPos = 2048 / 8 + 16 = 272. Bytes 0 to
     * 255 are the RSA-wrapped AES key, bytes 256 to 271 are the IV, and the rest is AES
     * ciphertext. m_rsaKeySize must match the actual key size, or the split falls in the wrong
     * place.
     */
    private byte[] decrypt(byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        byte[] result;
        if (m_encrypt) {
            final int entryEncPos = (m_rsaKeySize / 8) + 16;
            // Shorter input cannot hold the wrapped key and the IV.
            if (data.length < entryEncPos) {
                throw new IllegalBlockSizeException(
                        String.format("Input data length less %d bytes", entryEncPos));
            }

            Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipherRSA.init(Cipher.DECRYPT_MODE, m_masterPrivateKey);

            byte[] keyBytes = cipherRSA.doFinal(data, 0, entryEncPos - 16);
            IvParameterSpec iv = new IvParameterSpec(data, entryEncPos - 16, 16);
            SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherAES.init(Cipher.DECRYPT_MODE, key, iv);

            result = cipherAES.doFinal(data, entryEncPos, data.length - entryEncPos);
        } else {
            result = data;
        }
        return result;
    }

    /**
     * Persisted PIN record: Base64 hash and salt, PIN length, failure count, last failure time and
     * last successful entry time.
     */
    private static class AppPin {
        AppPin(AppPin pin) {
            pinLen = pin.pinLen;
            pinHash = pin.pinHash;
            pinSalt = pin.pinSalt;
            failedCount = pin.failedCount;
            failedTime = pin.failedTime;
            enterTime = pin.enterTime;
        }

        /**
         * Used when setting a PIN: keeps the failure state from the previous record, if there is
         * one, so changing the PIN does not clear the count toward a lockout.
         */
        AppPin(AppPin pin, int pinLen, String hash, String salt, Date time) {
            if (pin != null) {
                this.failedCount = pin.failedCount;
                this.failedTime = pin.failedTime;
            }
            this.enterTime = time;
            this.pinLen = pinLen;
            this.pinHash = hash;
            this.pinSalt = salt;
        }

        /**
         * Returns failedTime plus reEnterSeconds when failedCount is 3, 6, or 9 and above, and
         * null otherwise. Counts 1, 2, 4, 5, 7 and 8 give no wait, and from 9 on every miss waits
         * 30 s.
         */
        Date makeUnlockTime() {
            Date unlockTime;
            if (failedCount == 3 || failedCount == 6 || failedCount >= 9) {
                unlockTime = new Date(failedTime.getTime() + reEnterSeconds * 1000);
            } else {
                unlockTime = null;
            }
            return unlockTime;
        }

        /**
         * Shared by setAppPin and checkPin; changing either value makes existing stored hashes
         * stop matching.
         */
        static final int keyIterations = 10;
        static final int keyLen = 512;
        static final long reEnterSeconds = 30;

        @Expose
        int pinLen;
        @Expose
        String pinHash;
        @Expose
        String pinSalt;
        @Expose
        int failedCount = 0;
        @Expose
        Date failedTime = null;
        @Expose
        Date enterTime;
    }

    /**
     * Root object written to the file. Each two-argument constructor replaces one part and keeps
     * the other from the old content by reference.
     */
    private static class DataContent {
        DataContent() {
        }

        DataContent(DataContent old, List<Account> accounts) {
            appPin = old.appPin;
            this.accounts = accounts;
        }

        DataContent(DataContent old, AppPin appPin) {
            this.accounts = old.accounts;
            this.appPin = appPin;
        }

        @Expose
        AppPin appPin = null;
        @Expose
        List<Account> accounts = null;
    }

    /**
     * Starts with null accounts and no PIN until initialize replaces it.
     */
    private AccountsLiveData.DataContent m_content = new DataContent();
    private final MutableLiveData<List<Account>> m_dataAccounts = new MutableLiveData<>();
    private final MutableLiveData<Long> m_dataAddedAccount = new MutableLiveData<>();
    private final MutableLiveData<List<JasAccountState>> m_dataJasAccountStates =
            new MutableLiveData<>();
    private final Gson m_gson = new GsonBuilder().
            excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
    /**
     * Highest account id assigned or loaded; the next new account gets this value plus one.
     */
    private long m_lastAccountID = 0;
    private PrivateKey m_masterPrivateKey = null;
    private PublicKey m_masterPublicKey = null;

    /**
     * When false, encrypt and decrypt pass data through unchanged, so a stored file is readable
     * only under the setting it was written with.
     */
    private static final boolean m_encrypt = true;
    private static final String m_accountsFilename = "accounts_e.txt";
    private static final int m_rsaKeySize = 2048;
}
