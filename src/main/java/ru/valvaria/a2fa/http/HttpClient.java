/*
 * Sends JSON requests to an authentication server over HttpURLConnection on the app's thread pool,
 * and hands each parsed result or error to a ResHandler. Each public operation serializes a
 * request object with Gson and builds a Request with three callbacks: one for status 200, one for
 * any other status and one for exceptions. Several of these request bodies are signed with
 * makeAuthHmac. The operation then passes the Request to sendRequest, which registers it in
 * m_requests, does the I/O on a worker thread and then dispatches to the callbacks. The list, each
 * request's connection and each request's handler are shared between callers and workers, and they
 * are changed only while holding the HttpClient monitor. HTTPS connections use a socket factory
 * that trusts a bundled root certificate, when the constructor managed to load it.
 */
package ru.valvaria.a2fa.http;

import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.util.StandardCharset;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;

/**
 * Holds only the TLS setup and the list of requests in flight. All per-call state lives in Request
 * objects, so one instance can serve several operations at once.
 */
public class HttpClient
{
    /**
     * Минимально допустимый таймаут для метода 'updateTokens'
     * */
    public static final int GET_AVAILABLE_TOKENS_MIN_TIMEOUT = 300;
    /**
     * Максимально допустимый таймаут для метода 'updateTokens'
     * */
    public static final int GET_AVAILABLE_TOKENS_MAX_TIMEOUT = 10 * 1000;
    /**
     * Таймаут по умолчанию для метода 'updateTokens'
     * */
    public static final int GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT = 3 * 1000;


    /**
     * Sent in the Accept-ApiVersion header of every request.
     */
    public static final String API_VERSION = "1";

    /**
     * Connect and read timeouts in milliseconds, applied to every connection: 10 s to connect and
     * 20 s for reads.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;


    public HttpClient()
    {
        // Assigned first because the field is final and every early return below must leave it
        // set. It is the platform default verifier, set explicitly on each HTTPS connection.
        m_hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        CertificateFactory cf;
        InputStream in;
        try
        {
            cf = CertificateFactory.getInstance("X.509");
            in = new BufferedInputStream(App.instance().getResources().openRawResource(R.raw.russian_trusted_root_ca));
        }
        catch (Exception e)
        {
            // Any failure in this constructor only leaves m_sslSocketFactory null, and sendRequest
            // then keeps the connection's default socket factory.
            return;
        }

        X509Certificate cacert;
        try
        {
            // Parses the single X.509 certificate in the raw resource. On failure the stream is
            // closed quietly and no custom trust is installed.
            cacert = (X509Certificate)cf.generateCertificate(in);
        }
        catch (Exception e)
        {
            try
            {
                in.close();
            }
            catch (Throwable ignored)
            {
            }

            return;
        }

        try
        {
            // The certificate is fully parsed by now, so the stream is closed before the keystore
            // is built. A failure from here on also leaves the factory null.
            in.close();

            KeyStore trusted_ca = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and a null password creates an empty keystore, so the
            // bundled certificate becomes its only entry.
            trusted_ca.load(null, null);
            trusted_ca.setCertificateEntry("Russian Trusted Root CA", cacert);

            // HTTPS trust decisions then go through a trust manager built from this keystore.
            // sendRequest sets the resulting factory on each HTTPS connection.
            TrustManager[] trustManagers = new TrustManager[]{new ExtendedTrustManager(trusted_ca)};

            m_sslSocketFactory = new TLSSocketFactory(trustManagers);
        }
        catch (Exception exc)
        {
        }
    }

    /**
     *  Кодирование массива строк в ключ по алгоритму HmacSHA256 и получение радикс64 строки
     * */
    static String makeAuthHmac(String restKey, String ...args)
    {
        // Joins the fields with colons in the order given, so the server must rebuild the same
        // string to check it. For example, the args "u1", "d1" and "android" become
        // "u1:d1:android". Both the key and the text are encoded as UTF-8.
        final String text = TextUtils.join(":", args);

        Mac mac;
        try
        {
            mac = Mac.getInstance("HmacSHA256");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Returns null instead of throwing when HMAC-SHA256 is unavailable or the key is
            // rejected. The caller then stores a null signature, which Gson's default null
            // handling leaves out of the JSON.
            return null;
        }

        SecretKeySpec secretKeySpec = new SecretKeySpec(restKey.getBytes(StandardCharset.UTF_8), "HmacSHA256");
        try
        {
            mac.init(secretKeySpec);
        }
        catch (InvalidKeyException e)
        {
            return null;
        }

        byte[] hash = mac.doFinal(text.getBytes(StandardCharset.UTF_8));
        // The 32-byte digest becomes 44 Base64 characters. NO_WRAP keeps out the line breaks that
        // the default flags would add.
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     *  Сохранение признаков push уведомлений
     * */
    public static class NotificationDeviceToken
    {
        /**
         *  Идентификатор токена
         * */
        @Expose
        final String tokenUID;

        /**
         *  Идентификатор устройства для push уведомлений
         * */
        @Expose
        final String notificationDeviceID;

        /**
         *  Тип ОС android или huawei
         * */
        @Expose
        final String os;

        /**
         *  Язык для отображения сообщения из push уведомления
         * */
        @Expose
        final String language;

        /**
         *  Смещение часового пояса в минутах
         * */
        @Expose
        final int timeZoneOffset;

        /**
         *  Версия приложения сервиса аутентификации
         * */
        @Expose
        final String version;

        /**
         *  Подпись
         * */
        @Expose
        final String hmac;


        /**
         *  Конструктор
         *  @param tokenUID Идентификатор токена
         *  @param notificationDeviceID Идентификатор устройства для push уведомлений
         *  @param language Язык для отображения сообщения из push уведомления
         *  @param timeZoneOffset Смещение часового пояса в минутах
         *  @param secretKey Секретный ключ авторизации
         *  @param version Версия приложения сервиса аутентификации
         * */
        public NotificationDeviceToken(String tokenUID, String notificationDeviceID, String language, int timeZoneOffset, String secretKey, String version)
        {
            // secretKey is used only to compute the signature and is not kept in a field, so it
            // never goes into the request body.
            this.tokenUID = tokenUID;
            this.notificationDeviceID = notificationDeviceID;

            // Определение ОС владения push уведомлениями
            this.os = App.instance().isGoogleServiceWorked() ? "android" : "huawei";

            this.language = language;
            this.timeZoneOffset = timeZoneOffset;
            // The signature covers tokenUID, notificationDeviceID, os, language, timeZoneOffset
            // and version, in that order, with the offset written as decimal text; an offset of
            // 180 minutes gives "180" as the fifth field. os is set before this line so that the
            // signed value matches the serialized one.
            this.version = version;
            // Получение цифровой подписи
            this.hmac = makeAuthHmac(secretKey, tokenUID, notificationDeviceID, this.os, language, String.valueOf(timeZoneOffset), version);
        }
    }

    public static class UpdateTokensResult
    {
        public static class Token
        {
            @Expose
            public String tokenUID;

            @Expose
            public String sessionID;

            @Expose
            public String metadata;

            /**
             * Stays 0 when the server sends no time for a token.
             */
            @Expose
            public long time = 0;
        }

        /**
         * If the server omits timeout, Gson keeps GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT.
         */
        public static class Body
        {
            /**
             * updateTokens replaces a missing list with an empty one, so handlers can iterate it
             * without a null check. notificationDeviceTokens gets no such default and can stay
             * null.
             */
            @Expose
            public List<Token> availableTokens = null;

            /**
             *  @return Идентификаторы токенов, получивших запросы
             * */
            @Expose
            public List<String> notificationDeviceTokens = null;

            /**
             *  Интервал времени в мс до следующего запроса к серверу
             * */
            @Expose
            public int timeout = GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT;
        }

        /**
         *  @return URL сервера от имени которогго получен ответ
         * */
        public String jasAddress;

        /**
         *  @return Тело ответа сервера
         * */
        public Body body;


        /**
         *  @return Unix метка времени (ms), когда следует отправить следующий запрос на сервер
         * */
        public long nextRequestTime;
    }


    /**
     * Result of getRemovedTokens. By the time the handler sees it, the tokens list in the body is
     * never null, because a missing list is replaced by an empty one.
     */
    public static class GetRemovedTokensResult
    {
        public static class Token
        {
            /**
             * Only the identifier of each removed token is read; Gson ignores any other member in
             * the entries.
             */
            @Expose
            public String tokenUID;
        }

        public static class Body
        {
            @Expose
            public List<Token> tokens = null;
        }

        /**
         *  @return URL сервера от имени которогго получен ответ
         * */
        public String jasAddress;

        /**
         *  @return Тело ответа сервера
         * */
        public Body body;
    }


    /**
     * Outcome of the register call. Each of its two sections arrives either as a plain object or
     * as an encrypted string, and activateJasTicket makes sure at least one plain section is set
     * before the handler sees the result.
     */
    public static class ActivateJasTicketResult
    {
        public static class Data
        {
            @Expose public String tokenUID;
            @Expose public String otp;
        }

        /**
         * Authentication section: the registration fields plus authkey.
         */
        public static class DataAuth extends Data
        {
            /**
             *  @return Идентификатор тикета авторизации
             * */
            @Expose public String authkey;
        }

        public static class Deserializer implements JsonDeserializer<ActivateJasTicketResult>
        {
            @Override
            public ActivateJasTicketResult deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
            {
                // A fresh Gson without this deserializer builds the instance, since handing the
                // whole type to context would re-enter deserialize. The outer fields have no
                // @Expose, so this pass leaves all four of them null and only the code below fills
                // them.
                ActivateJasTicketResult o = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .fromJson(json, ActivateJasTicketResult.class);

                // Парсинг членов ответа: объект - открытые данные, строка - зашифрованные
                JsonObject obj = json.getAsJsonObject();
                // getAsJsonObject throws if the response is not a JSON object. sendRequest catches
                // that exception and passes it to the handler as an error.
                JsonElement element;

                // Парсинг данных регистрации
                if((element = obj.get("mobileotp")) != null)
                {
                    // Any other form of the member, including an explicit JSON null, a number or
                    // an array, sets neither field, just as if the member were missing.
                    if(element.isJsonObject())
                        o.mobileotp = context.deserialize(element, Data.class);

                    else if(element.isJsonPrimitive() && ((JsonPrimitive)element).isString())
                        o.mobileotp_encrypted = element.getAsString();
                }

                // Парсинг данных аутентификации
                if((element = obj.get("mobileauth")) != null)
                {
                    if(element.isJsonObject())
                        o.mobileauth = context.deserialize(element, DataAuth.class);

                    else if(element.isJsonPrimitive() && ((JsonPrimitive)element).isString())
                        o.mobileauth_encrypted = element.getAsString();
                }

                return o;
            }
        }

        /**
         *  @return Дашифрованные данные регистрации
         * */
        public Data mobileotp = null;

        /**
         *  @return Зашифрованные данные регистрации
         * */
        public String mobileotp_encrypted = null;

        /**
         *  @return Дашифрованные данные аутентификации
         * */
        public DataAuth mobileauth = null;

        /**
         *  @return Зашифрованные данные аутентификации
         * */
        public String mobileauth_encrypted = null;
    }


    /**
     * Body for updateTokens. This and the other request classes are private and are built only
     * inside their matching public method.
     */
    private static class UpdateTokensRequest
    {
        /**
         *  @param availableTokens Идентификаторы токенов, для которых запрашиваются сессии
         *  @param notificationDeviceTokens Идентификаторы токенов для оправки push-уведомлений на устройство
         */
        private UpdateTokensRequest(List<String> availableTokens, List<NotificationDeviceToken> notificationDeviceTokens)
        {
            this.availableTokens = availableTokens;
            this.notificationDeviceTokens = notificationDeviceTokens;
        }

        @Expose
        final List<String> availableTokens;

        /**
         * Each entry carries its own HMAC, so the server can check every push registration on its
         * own.
         */
        @Expose
        final List<NotificationDeviceToken> notificationDeviceTokens;
    }

    private static class GetRemovedTokensRequest
    {
        /**
         *  @param tokenUIDs Идентификаторы токенов для, которых требуется узнать информацию
         * */
        private GetRemovedTokensRequest(List<String> tokenUIDs)
        {
            this.tokenUIDs = tokenUIDs;
        }

        /**
         * Serialized as the single member tokenUIDs of the JSON body.
         */
        @Expose
        final List<String> tokenUIDs;
    }


    private static class ActivateJasTicketRequest
    {
        /**
         *  @param reqID Идентификатор запроса на регистрацию учетной записи
         *  @param pin PIN-код
         * */
        private ActivateJasTicketRequest(String reqID, String pin)
        {
            this.reqID = reqID;
            this.pin = pin;
            // The device language at the moment of the call, such as "en" for an English locale,
            // so that the server can localize the notification.
            this.language = Locale.getDefault().getLanguage();
        }

        @Expose
        final String reqID;

        @Expose
        final String pin;

        /**
         *  Язык системы для отображения заголовка и текста уведомления
         * */
        @Expose
        final String language;
    }

    private static class SendPINBySMSRequest
    {
        /**
         *  @param reqID Идентификатор запроса на регистрацию учетной записи
         * */
        private SendPINBySMSRequest(String reqID)
        {
            this.reqID = reqID;
            // Same locale rule as in ActivateJasTicketRequest.
            this.language = Locale.getDefault().getLanguage();
        }

        /**
         *  Идентификатор запроса на регистрацию учетной записи
         * */
        @Expose
        final String reqID;

        @Expose
        final String language;
    }


    private static class AcceptTokenRequest
    {
        /**
         *  @param tokenUID Идентификатор токена
         *  @param sessionID Идентификатор сессии
         *  @param secretKey Секретный ключ авторизации
         *  @param valueotp Одноразовый пароль авторизации
         *  @param deviceTime Системное время устройства
         * */
        private AcceptTokenRequest(String tokenUID, String sessionID, String secretKey, String valueotp, String deviceTime)
        {
            this.tokenUID = tokenUID;
            this.valueotp = valueotp;
            // A null valueotp means the user declined, so accepted is derived here rather than
            // passed in.
            this.accepted = valueotp != null;
            this.sessionID = sessionID;
            this.deviceTime = deviceTime;

            // An accept signs "uid:sid:true:otp" and a decline signs "uid:sid:false", so the OTP
            // is part of the signature only when accepted. deviceTime is sent but not signed.
            this.hmac = this.accepted ? makeAuthHmac(secretKey, this.tokenUID, sessionID, "true", this.valueotp) : makeAuthHmac(secretKey, this.tokenUID, sessionID, "false");
        }

        /**
         *  Идентификатор токена
         * */
        @Expose
        final String tokenUID;
        /**
         *  Одноразовый пароль авторизации
         * */
        @Expose
        final String valueotp;
        /**
         *  Признак, определяющий подтвердил пользователь запрос или отклонил
         * */
        @Expose
        final boolean accepted;
        /**
         *  Идентификаторы сессий
         * */
        @Expose
        final String sessionID;
        /**
         *  Системное время устройства
         * */
        @Expose
        final String deviceTime;
        /**
         *  Цифровая подпись по секретному ключу авторизации и
         *  с параметрами в следующем порядке: tokenUID, sessionID, accepted, valueotp  если accepted==true
         *  tokenUID, sessionID, accepted если accepted==false
         * */
        @Expose
        final String hmac;
    }


    public static class CodeError extends Exception
    {
        public CodeError(int httpCode, String message)
        {
            // Builds, for example, "HTTP status code: Not Found (404)" when there is a reason
            // phrase, or "HTTP status code: 404" when there is none.
            super("HTTP status code: " + (null == message ? Integer.toString(httpCode) : message + " (" + httpCode + ")"));
            this.httpCode = httpCode;
        }

        /**
         * Package-private, so only classes in this package can read the status directly; other
         * code sees it only in the message text.
         */
        final int httpCode;
    }

    /**
     * Shape of the JSON error body that processHttpCode looks for on status 500.
     */
    public static class ServerErrorMessageResult
    {
        @Expose
        public String message = null;
    }

    /**
     * Carries the server's own message text rather than a status code.
     */
    public static class ServerMessageError extends Exception
    {
        public ServerMessageError(String message) { super(message);}
    }

    /**
     * Posts reqID and the PIN to jasAddress + "/register". It delivers the registration or
     * authentication section, decrypted through jasAccount when that section arrived encrypted.
     */
    public void activateJasTicket(String tag, JasAccountTicket jasAccount, String pinCode, ResHandler<ActivateJasTicketResult> resHandler)
    {
        // Зависимости
        Consumer<Result<ActivateJasTicketResult>> processorError = (Result<ActivateJasTicketResult> x) -> processError(x);

        // Запрос
        Request<ActivateJasTicketResult> request = new Request<>(tag, jasAccount.jasAddress + "/register", resHandler,
                (Result<ActivateJasTicketResult> result) ->
                {
                    // Парсинг результата
                    ActivateJasTicketResult o = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .registerTypeAdapter(ActivateJasTicketResult.class, new ActivateJasTicketResult.Deserializer())
                            .create()
                            .fromJson(result.data, ActivateJasTicketResult.class);

                    // Registration data takes precedence: when it is present, the authentication
                    // section is not decrypted, even if it arrived as well.
                    if(null != o.mobileotp || null != o.mobileotp_encrypted)
                    {
                        // Дешифруем данные регистрации если их требуется дешифровать
                        if(o.mobileotp_encrypted != null)
                        {
                            String decrypted;
                            try
                            {
                                // A decryption failure is reported right here and the lambda
                                // returns, so the handler gets that exception once and parsing
                                // stops.
                                decrypted = jasAccount.decryptResponse(o.mobileotp_encrypted);
                            }
                            catch (Exception e)
                            {
                                processorError.accept(new Result<>(resHandler, e));
                                return;
                            }

                            // The decrypted text is itself JSON for Data. A plain object is
                            // accepted only when the account has no key. With a key, a plain
                            // object raises IllegalArgumentException, which the catch in
                            // sendRequest routes to the error callback.
                            o.mobileotp = new GsonBuilder()
                                    .excludeFieldsWithoutExposeAnnotation()
                                    .create()
                                    .fromJson(decrypted, ActivateJasTicketResult.Data.class);
                        }
                        else if(jasAccount.key != null)
                            throw new IllegalArgumentException("mobileotp not encrypted");
                    }

                    else if(o.mobileauth_encrypted != null || null != o.mobileauth)
                    {
                        // Дешифруем данные аутентификации
                        if(o.mobileauth_encrypted != null)
                        {
                            String decrypted;
                            try
                            {
                                decrypted = jasAccount.decryptResponse(o.mobileauth_encrypted);
                            }
                            catch (Exception e)
                            {
                                processorError.accept(new Result<>(resHandler, e));
                                return;
                            }

                            // Same rules as the registration branch, but parsed as DataAuth so
                            // that authkey is read too.
                            o.mobileauth = new GsonBuilder()
                                    .excludeFieldsWithoutExposeAnnotation()
                                    .create()
                                    .fromJson(decrypted, ActivateJasTicketResult.DataAuth.class);
                        }
                        else if(jasAccount.key != null)
                            throw new IllegalArgumentException("mobileauth not encrypted");
                    }

                    // Reached when the response had neither member, or had them only in forms the
                    // deserializer ignores; this also ends in the error callback.
                    if(null == o.mobileotp && null == o.mobileauth)
                        throw new IllegalArgumentException("Field 'mobileotp' and 'mobileauth' is missing");

                    // The handler gets the result with a null error. The sections are checked only
                    // for being non-null.
                    result.resHandler.handle(o, null);
                },
                (Result<ActivateJasTicketResult> x) -> processHttpCode(x),
                processorError
        );

        // The body must be set before sendRequest, because the worker reads request.data to decide
        // whether to write one.
        request.data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new ActivateJasTicketRequest(jasAccount.reqID, pinCode));

        // Отправка запроса
        sendRequest(request);
    }

    /**
     * Posts reqID to "/sendPINBySMS". Any 200 response counts as success and its body is ignored,
     * so the handler gets (null, null).
     */
    public void sendPINBySMS(String tag, JasAccountTicket jasAccount, ResHandler<Void> resHandler)
    {
        // Зависимости
        Consumer<Result<Void>> processorError = (Result<Void> x) -> processError(x);

        // Запрос
        Request<Void> request = new Request<>(tag, jasAccount.jasAddress + "/sendPINBySMS", resHandler,
                (Result<Void> result) -> result.resHandler.handle(null, null),
                (Result<Void> x) -> processHttpCode(x),
                processorError
        );

        request.data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new SendPINBySMSRequest(jasAccount.reqID));

        // Отправка запроса
        sendRequest(request);
    }

    /**
     *  Получение информации о токенах, которых более нет на сервере
     *  @param tag Тэг запроса
     *  @param jasAddress Адрес сервера
     *  @param tokenUIDs Идентификаторы токенов для которых требуется узнать состояние
     *  @param resHandler Обработчик результата запроса
     * */
    public void getRemovedTokens(String tag, String jasAddress, List<String> tokenUIDs, ResHandler<GetRemovedTokensResult> resHandler)
    {
        // jasAddress is captured by the lambda and copied into the result, so the handler knows
        // which server answered.
        Request<GetRemovedTokensResult> request = new Request<>(tag, jasAddress + "/getRemovedTokens", resHandler,
                (Result<GetRemovedTokensResult> result) ->
                {
                    GetRemovedTokensResult o = new GetRemovedTokensResult();
                    o.jasAddress = jasAddress;
                    o.body = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create()
                            .fromJson(result.data, GetRemovedTokensResult.Body.class);

                    // A response without tokens yields an empty list rather than null.
                    if(null == o.body.tokens) o.body.tokens = new ArrayList<>();

                    result.resHandler.handle(o, null);
                },
                (Result<GetRemovedTokensResult> x) -> processHttpCode(x),
                (Result<GetRemovedTokensResult> x) -> processError(x)
        );


        request.data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new GetRemovedTokensRequest(tokenUIDs));

        // Отправка запроса
        sendRequest(request);
    }

    /**
     *  Получение информации о новых сессиях
     *  @param tag Тэг запроса
     *  @param jasAddress Адрес сервера
     *  @param availableTokens Идентификаторы токенов для которых запрашиваю запросы активации (сессий)
     *  @param notificationDeviceTokens Идентификаторы токенов для отправки push-уведомлений на устройство
     *  @param resHandler Обработчик результата запроса
     * */
    public void updateTokens(String tag, String jasAddress, List<String> availableTokens, List<NotificationDeviceToken> notificationDeviceTokens, ResHandler<UpdateTokensResult> resHandler)
    {
        // Запрос
        Request<UpdateTokensResult> request = new Request<>(tag, jasAddress + "/updateTokens", resHandler,
                (Result<UpdateTokensResult> result) ->
                {
                    // Парсинг результата
                    UpdateTokensResult o = new UpdateTokensResult();
                    o.jasAddress = jasAddress;
                    o.body = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create()
                            .fromJson(result.data, UpdateTokensResult.Body.class);

                    // A missing availableTokens becomes an empty list. timeout is then clamped to
                    // the range 300 to 10000 ms: a server value of 100 becomes 300, 60000 becomes
                    // 10000, and a missing value stays at the default of 3000.
                    if(null == o.body.availableTokens) o.body.availableTokens = new ArrayList<>();

                    // Проверяем интервал времени и применяем минимальное и максимальное значения
                    if(o.body.timeout < GET_AVAILABLE_TOKENS_MIN_TIMEOUT)
                        o.body.timeout = GET_AVAILABLE_TOKENS_MIN_TIMEOUT;
                    else if(o.body.timeout > GET_AVAILABLE_TOKENS_MAX_TIMEOUT)
                        o.body.timeout = GET_AVAILABLE_TOKENS_MAX_TIMEOUT;

                    // Установка времени следующего запроса к этому серверу
                    o.nextRequestTime = new Date().getTime() + o.body.timeout;

                    // nextRequestTime is wall-clock milliseconds. With the default timeout and a
                    // clock reading of 1000000 ms, it is 1003000.
                    result.resHandler.handle(o, null);
                },
                (Result<UpdateTokensResult> x) -> processHttpCode(x),
                (Result<UpdateTokensResult> x) -> processError(x)
        );

        // Both lists are serialized as given. Gson's default null handling leaves a null list out
        // of the JSON.
        request.data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new UpdateTokensRequest(availableTokens, notificationDeviceTokens));

        // Отправка запроса
        sendRequest(request);
    }


    /**
     *  Передача результата подтверждения или отклонения
     *  @param tag Тэг запроса
     *  @param jasAddress Адрес сервера
     *  @param tokenUID Идентификатор токена
     *  @param sessionID Идентификатор сессии
     *  @param secretKey Секретный ключ авторизации
     *  @param valueotp Одноразовый пароль авторизации, null, определяет отклонение запроса
     *  @param deviceTime Системное время устройства
     *  @param resHandler Обработчик результата запроса
     * */
    public void acceptToken(String tag, String jasAddress, String tokenUID, String sessionID, String secretKey, String valueotp, String deviceTime, ResHandler<String> resHandler)
    {
        // On success the handler gets the sessionID that was passed in, not anything from the
        // response, so the caller can match the reply to its session.
        Request<String> request = new Request<>(tag, jasAddress + "/acceptToken", resHandler,
                (Result<String> result) -> result.resHandler.handle(sessionID, null),
                (Result<String> x) -> processHttpCode(x),
                (Result<String> x) -> processError(x)
        );

        // The signature is computed in the AcceptTokenRequest constructor, on the calling thread,
        // before the request is queued.
        request.data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new AcceptTokenRequest(tokenUID, sessionID, secretKey, valueotp, deviceTime));

        // Отправка запроса
        sendRequest(request);
    }

    /**
     * Swaps the handler of a pending request found by its tag. Returns true only if a handler was
     * actually replaced.
     */
    public <T> boolean rebindResHandler(String tag, Supplier<ResHandler<T>> supplier)
    {
        ResHandler<T> resHandler = null;

        synchronized (this)
        {
            // Поиск запроса по тэгу
            for(int i = 0; i != m_requests.size(); i++)
            {
                RequestBase r_base = m_requests.get(i);
                if(r_base.compareTag(tag))
                {
                    // Unchecked cast: the caller must use the same T that the request was created
                    // with.
                    Request<T> r = (Request<T>)r_base;

                    // A null handler means the request has already been detached or cancelled. In
                    // that case the supplier is not called and false is returned.
                    if(r.resHandler != null)
                    {
                        // Замена старого на новый
                        resHandler  = r.resHandler;
                        // The supplier runs while the monitor is held, so other registrations,
                        // cancels and detaches wait until it returns.
                        r.resHandler = supplier.get();
                    }

                    break;
                }
            }
        }

        if(resHandler == null)
            return false;

        // The replaced handler is closed after the monitor is released.
        RH.close(resHandler);
        return true;
    }

    public void cancelRequest(String tag)
    {
        // Cancelling registers nothing under the tag: the matching request is dropped, its
        // connection disconnected and its handler closed, and no callback fires. A null tag
        // matches nothing.
        appendRequest(null, tag);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // class Request
    //
    private static class RequestBase
    {
        /**
         * Set by the worker once the connection is opened, and cleared on cancel or detach, always
         * under the HttpClient monitor.
         */
        HttpURLConnection connection = null;
        final String tag;

        RequestBase(String tag)
        {
            this.tag = tag;
        }

        boolean compareTag(String otherTag)
        {
            // A null tag never matches, so untagged requests can be neither cancelled nor rebound,
            // and several of them can be pending at once.
            return null != tag && tag.equals(otherTag);
        }
    }


    private static class Request<T> extends RequestBase
    {
        Request(String tag, String url, ResHandler<T> resHandler, Consumer<Result<T>> processorData, Consumer<Result<T>> processorHttpCode, Consumer<Result<T>> processorError)
        {
            super(tag);
            this.url = url;
            this.resHandler = resHandler;
            this.processorData = processorData;
            this.processorHttpCode = processorHttpCode;
            this.processorError = processorError;
        }

        /**
         * The JSON body. When it is non-null, sendRequest writes it, and setting doOutput makes
         * HttpURLConnection send a POST. Every public method here sets it.
         */
        String data = null;
        final String url;
        /**
         * Not final, because cancel, rebind and detach replace or clear it under the monitor. A
         * null value means the outcome will no longer be delivered.
         */
        ResHandler<T> resHandler;
        /**
         * The three callbacks split the outcomes: processorData for status 200, processorHttpCode
         * for any other status and processorError for exceptions.
         */
        final Consumer<Result<T>> processorData;
        final Consumer<Result<T>> processorHttpCode;
        final Consumer<Result<T>> processorError;
    }


    /**
     * Holds either a response (code, message and body text) or an exception. The error constructor
     * sets responseCode to 0.
     */
    private static class Result<T>
    {
        private Result(ResHandler<T> resHandler, int responseCode, String responseMessage, String data)
        {
            this.resHandler = resHandler;
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.data = data;
            this.error = null;
        }

        private Result(ResHandler<T> resHandler, Exception error)
        {
            this.resHandler = resHandler;
            this.error = error;
            this.responseCode = 0;
            this.responseMessage = null;
            this.data = null;
        }

        final ResHandler<T> resHandler;

        final Exception error;

        final int responseCode;

        final String responseMessage;

        /**
         * The response body with line breaks removed, or null when the body was empty or absent.
         */
        final String data;
    }


    private <T> void sendRequest(final Request<T> request)
    {
        // Registered before the worker starts, so a cancelRequest issued right after this call
        // already finds the request. Any older request with the same tag is cancelled here.
        appendRequest(request, null);

        // Everything below runs on a pool thread, and that includes the calls to the handler.
        App.instance().threadPool().execute(() ->
        {
            HttpURLConnection connection = null;
            int httpCode = 0;
            String httpMessage = null;
            Exception error = null;
            StringBuilder data = null;

            try
            {
                URL url = new URL(request.url);

                // Only https URLs get the hostname verifier and the custom socket factory; other
                // schemes get a plain connection.
                if("https".equals(url.getProtocol()))
                {
                    HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
                    connection = c;

                    c.setHostnameVerifier(m_hostnameVerifier);

                    // Установка сертификата
                    if(m_sslSocketFactory != null)
                        c.setSSLSocketFactory(m_sslSocketFactory);
                }
                else
                    connection = (HttpURLConnection)url.openConnection();

                // Inside the lambda, this is the HttpClient, so this is the same monitor that
                // appendRequest uses. Publishing the connection here lets a cancel disconnect it
                // mid-transfer.
                synchronized (this)
                {
                    request.connection = connection;
                }

                connection.setRequestProperty("Accept-ApiVersion", API_VERSION);

                // Установка прочих параметров
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);

                // Передача данных
                if(request.data != null)
                {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    // The body is written as UTF-8. The finally block closes the stream even if
                    // the write fails, and the exception still reaches the catch below.
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    try
                    {
                        os.write(request.data.getBytes(StandardCharset.UTF_8));
                        os.flush();
                    }
                    finally
                    {
                        os.close();
                    }
                }

                // Код ответа
                httpCode = connection.getResponseCode();
                httpMessage = connection.getResponseMessage();

                // Получение данных из тела ответа
                InputStream is = httpCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                // For status 400 and above the body is read from getErrorStream, because
                // getInputStream throws for such codes. The error stream can be null, and then
                // data stays null.
                if(is != null)
                {
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    try
                    {
                        String l;
                        while((l = r.readLine()) != null)
                        {
                            if(data == null)
                                data = new StringBuilder();

                            // readLine drops line terminators, so a multi-line body is joined into
                            // one line, which does not affect JSON parsing. data is created
                            // lazily, so an empty body leaves it null.
                            data.append(l);
                        }
                    }
                    finally
                    {
                        r.close();
                    }
                }
            }
            catch (Exception e)
            {
                // If the request was cancelled, whatever was caught here is dropped below, because
                // its handler has already been taken.
                error = e;
            }

            if(null != connection)
                connection.disconnect();

            // Detaching under the monitor settles the race with a cancel: whichever side takes the
            // handler first wins. Either a callback fires or the canceller closes the handler,
            // never both.
            ResHandler<T> resHandler = detachRequestHandler(request);
            if(null == resHandler)
                return;

            // Обработка результата
            if(null != error)
                request.processorError.accept(new Result<>(resHandler, error));

            else
            {
                try
                {
                    // Only 200 counts as success. 201, 204 and the other 2xx codes go to
                    // processorHttpCode and reach the handler as errors.
                    if(httpCode != HttpURLConnection.HTTP_OK)
                        request.processorHttpCode.accept(new Result<>(resHandler, httpCode, httpMessage, data != null ? data.toString() : null));

                    else
                        request.processorData.accept(new Result<>(resHandler, httpCode, httpMessage, data != null ? data.toString() : null));
                }
                catch (Exception exc)
                {
                    // Exceptions thrown while parsing or checking the response, such as the
                    // IllegalArgumentException from activateJasTicket, are delivered here with the
                    // same handler.
                    request.processorError.accept(new Result<>(resHandler, exc));
                }
            }
        });
    }

    /**
     *  Добавление и удаление запроса
     *  @param request Добавляемый запрос. Допускается null. В этом случае будет только произведена отмена запроса по тэгу
     *  @param tag     Тэг запроса. Если null то будет взят из параметра request. Запрос у которого совпадает тэг будет убит, если имеется
     * */
    private <T> void appendRequest(Request<T> request, String tag)
    {

        ResHandler<T> rh;

        synchronized (this)
        {
            // When a request is added, its own tag is used, so a new request replaces any pending
            // request with the same tag.
            if(null == tag && null != request)
                tag = request.tag;

            rh = null;

            // Every addition passes through this search first, so at most one request per non-null
            // tag is ever in the list, and stopping at the first match is enough.
            if(null != tag)
            {
                // Поиск запроса по тэгу
                for(int i = 0; i != m_requests.size(); i++)
                {
                    RequestBase r = m_requests.get(i);
                    if(r.compareTag(tag))
                    {
                        // Убийство канала
                        if(r.connection != null)
                        {

                            // A new request with the same tag, or cancelRequest, drops the old
                            // one. The connection is disconnected on a short-lived thread of
                            // its own rather than under this lock. Its handler is taken away, so
                            // the worker's detachRequestHandler later gets null and no callback
                            // fires for the old request.
                            final HttpURLConnection c = r.connection;
                            r.connection = null;

                            // Отсоединение выполняется в отдельном потоке
                            new Thread(c::disconnect).start();
                        }

                        // The cast serves only to read and clear resHandler; T is not otherwise
                        // used.
                        Request<T> r_t = (Request<T>)r;
                        if(r_t.resHandler != null)
                        {
                            rh  = r_t.resHandler;
                            r_t.resHandler = null;
                        }

                        // Удаление по индексу
                        m_requests.remove(i);
                        break;
                    }
                }
            }

            // The new request is added only after the old one is removed, under the same lock, so
            // no caller ever sees both.
            if(null != request)
                m_requests.add(request);
        }

        if(null == rh)
            return;

        // The handler is closed after the monitor is released.
        RH.close(rh);
    }

    private <T> ResHandler<T> detachRequestHandler(Request<T> request)
    {
        synchronized (this)
        {
            // Called once by the worker after its I/O. Returns null if a cancel, or a new request
            // with the same tag, took the handler first.
            ResHandler<T> resHandler = request.resHandler;
            request.resHandler = null;

            if(request.connection != null)
            {
                request.connection.disconnect();
                request.connection = null;
            }

            // The match is by identity, since Request does not override equals. This does nothing
            // if a cancel already removed the request.
            m_requests.remove(request);

            return resHandler;
        }
    }

    private <T> void processHttpCode(Result<T> result)
    {
        // Only status 500 with a body is checked for a server message. A 500 whose JSON has a
        // message member yields ServerMessageError with that text; a 500 without one, or a 404,
        // yields CodeError such as "HTTP status code: Not Found (404)".
        if(result.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR && result.data != null)
        {
            ServerErrorMessageResult res = null;

            try
            {
                res = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .fromJson(result.data, ServerErrorMessageResult.class);
            }
            catch (Exception ex)
            {
                // Ignored
            }

            // A body that is not valid JSON, or that has no message, falls through to CodeError.
            if(null != res && res.message != null)
            {
                result.resHandler.handle(null, new ServerMessageError(res.message));
                // Returning here keeps the handler from also receiving a CodeError.
                return;
            }
        }

        result.resHandler.handle(null, new CodeError(result.responseCode, result.responseMessage));
    }

    private <T> void processError(Result<T> result)
    {
        // Passes the stored exception through unchanged, with a null result.
        result.resHandler.handle(null, result.error);
    }


    /**
     * Stays null when the constructor could not load the certificate or build the factory. HTTPS
     * connections then use the default socket factory.
     */
    private SSLSocketFactory m_sslSocketFactory = null;
    /**
     * The requests in flight. The list is read and changed only under the HttpClient monitor.
     */
    private final List<Request<?>> m_requests = new ArrayList<>();
    private final HostnameVerifier m_hostnameVerifier;
}
