package ru.valvaria.a2fa.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

import java.util.Date;

import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.OtpGenerator;

/**
 * Базовый класс аккаунтов.
 */
@SuppressWarnings({"unused"})
public class BaseAccount {

	/**
	 * Тип аккаунта: {@link Type#OTP}, {@link Type#MOBILE}, {@link Type#PUSH}.
	 */
	@Expose public Type type = null;
	/**
	 * Указывает, является ли аккаунт редактируемым.
	 */
	@Expose public boolean editable = true;

	/**
	 * Название аккаунта.
	 */
	@Expose public String name = null;
	/**
	 * Логин аккаунта.
	 */
	@Expose public String login = null;
	/**
	 * Источник аккаунта.
	 */
	@Expose public String issuer = null;
	/**
	 * Дата аккаунта.
	 */
	@Expose public Date date = null;

	/**
	 * Информация о OTP токене.
	 */
	@Expose public OtpInfo otp = null;
	/**
	 * Информация о JAS аккаунте.
	 */
	@Expose public Jas jas = null;

	/**
	 * Тип аккаунта.
	 */
	public enum Type {
		OTP, MOBILE, PUSH
	}

	/**
	 * Параметры OTP токена.
	 */
	public static class OtpInfo {
		@Expose public Otp.Type type = null;
		@Expose public OtpGenerator.HmacAlg hmacAlg = null;
		@Expose public String secret = null;
		@Expose public int digits = 0;

		public static class T {
			@Expose public long period = 0;

			public T() {}

			public T(@NonNull T totp) {
				period = totp.period;
			}
		}
		@Expose public T t = null;

		public static class H {
			@Expose public long counter = 0;
			@Expose public Date date = null;

			public H() {}

			public H(@NonNull H hotp) {
				counter = hotp.counter;
				// Date is mutable, so it is rebuilt from its milliseconds. A shared Date would let
				// setTime on one copy change the other.
				date = hotp.date != null ? new Date(hotp.date.getTime()) : null;
			}
		}
		@Expose public H h = null;

		public OtpInfo() {}

		/**
		 * Copy constructor. T and H are rebuilt as new objects, so changing the copy's counter,
		 * date or period leaves the source unchanged. The secret is shared, and needs no copy
		 * because String is immutable.
		 */
		public OtpInfo(@NonNull OtpInfo otp) {
			type = otp.type;
			hmacAlg = otp.hmacAlg;
			secret = otp.secret;
			digits = otp.digits;
			t = otp.t != null ? new T(otp.t) : null;
			h = otp.h != null ? new H(otp.h) : null;
		}
	}

	/**
	 * Параметры JAS токена/PUSH аккаунта.
	 */
	public static class Jas {
		@Expose public String address = null;
		@Expose public String tokenUID = null;
		@Expose public String authkey = null;
		@Expose public Date totpLastLiveDate = null;
		@Expose public Date totpStartLiveDate = null;

		public Jas() {}

		public Jas(@NonNull Jas jas) {
			address = jas.address;
			tokenUID = jas.tokenUID;
			authkey = jas.authkey;
			// Both dates are copied by value for the same reason as in H. The strings, including
			// authkey, are shared.
			totpLastLiveDate = jas.totpLastLiveDate != null ? new Date(jas.totpLastLiveDate.getTime()) : null;
			totpStartLiveDate = jas.totpStartLiveDate != null ? new Date(jas.totpStartLiveDate.getTime()) : null;
		}
	}

	/**
	 * Возможные решения при существовании аккаунтов с идентичным токеном.
	 */
	public enum IdenticalTokensSolution {
		/**
		 * Неизвестное состояние
		 */
		UNKNOWN,
		/**
		 * Перезаписать токен в уже существующем аккаунте.
		 */
		OVERWRITE,
		/**
		 * Добавить аккаунт как копию уже существующего.
		 */
		DUPLICATE
	}

	// Package-private constructors: only classes in ru.valvaria.a2fa.data can create a BaseAccount
	// directly.
	BaseAccount() {}

	// Deep copy. Every Date, OtpInfo and Jas gets a new instance, and members that are null stay
	// null.
	BaseAccount(@NonNull BaseAccount acc) {
		type = acc.type;
		editable = acc.editable;
		name = acc.name;
		login = acc.login;
		issuer = acc.issuer;
		date = acc.date != null ? new Date(acc.date.getTime()) : null;
		otp = acc.otp != null ? new OtpInfo(acc.otp) : null;
		jas = acc.jas != null ? new Jas(acc.jas) : null;
	}
}
