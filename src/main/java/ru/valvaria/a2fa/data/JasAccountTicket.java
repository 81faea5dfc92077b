/*
 * Carries a JAS ticket's address, PIN length, key and request ID, round-trips them through JSON
 * with Gson, and uses the key to decrypt a response. Only @Expose fields take part in toString and
 * fromString, so the cipher settings stay fixed in code. decryptResponse needs key to be set
 * first, usually by fromString.
 */
package ru.valvaria.a2fa.data;

import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unused"})
public class JasAccountTicket {
	@Expose public String jasAddress = null;
	@Expose public int pinLen = 0;
	@Expose public byte[] key = null;
	@Expose public String reqID = null;

	public final String encryptionAlg = "AES/GCM/NoPadding";
	public final int encryptionKeySize = 128;

	/**
	 * Расшифровывает ответ с JAS аккаунтом.
	 *
	 * @throws IllegalArgumentException Если тикет не содержит ключа для расшифровки или формат зашифрованного пакета неверный
	 * @throws IOException модификация CipherOutputStream
	 * @throws NoSuchAlgorithmException AES шифр не найден
	 * @throws NoSuchPaddingException проблема с NoPadding режимом шифрования
	 * @throws InvalidKeyException создание SecretKeySpec
	 * @throws InvalidAlgorithmParameterException неверные параметры шифра GCM или Iv
	 */
	public String decryptResponse(@NonNull String encryptedResponse) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		if(key == null)
			throw new IllegalArgumentException("Ticket decryption key missing");
		// Expects three dot-separated URL-safe Base64 parts in the order IV, ciphertext, tag.
		String[] chunks = encryptedResponse.split("\\.");
		if(chunks.length != 3)
			throw new IllegalArgumentException("Incorrect encrypted packet format");
		byte[] iv = Base64.decode(chunks[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		byte[] cipherText = Base64.decode(chunks[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		byte[] tag = Base64.decode(chunks[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		AlgorithmParameterSpec params;
		// Above KitKat the 128-bit tag length goes in a GCMParameterSpec; otherwise only the IV is
		// passed.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			params = new GCMParameterSpec(128, iv);
		} else {
			params = new IvParameterSpec(iv);
		}
		SecretKeySpec skey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(encryptionAlg);
		cipher.init(Cipher.DECRYPT_MODE, skey, params);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(baos, cipher);
		// The tag is written after the ciphertext because a Java GCM decrypt reads it from the end
		// of the input.
		cos.write(cipherText);
		cos.write(tag);
		// close() finishes decryption, checking the tag and flushing the last plaintext into baos,
		// so baos is read only afterwards.
		cos.close();
		byte[] rawResponse = baos.toByteArray();
		return new String(rawResponse, StandardCharset.UTF_8);
	}

	@Override @NonNull
	public String toString() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}

	@NonNull
	public static JasAccountTicket fromString(@NonNull String obj) {
		// Fields absent from the JSON keep their initial values, so a ticket without key decodes
		// with key null and decryptResponse will throw.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(obj, JasAccountTicket.class);
	}
}
