package jas;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sign-in server ("JAS") that the app's tickets point at, which can't be had
 * here: a small HTTP or HTTPS server on 127.0.0.1 answering the five POST calls of the app's
 * HttpClient from its own state. It issues tickets, "sends" a ticket's PIN by printing it, registers
 * tokens (answers encrypted with the ticket key, AES/GCM), holds login requests, checks the OTP and
 * HMAC of answers to them, and marks tokens removed.
 *
 * Start: java jas.JasServer [port] [https]; then one-word commands on standard input:
 * ticket [pinLen], login TOKEN, remove TOKEN, quit. With --keys DIR it only makes the HTTPS
 * key store DIR/jas.p12 and a trust store DIR/trust.p12 holding its certificate.
 */
public class JasServer {
    public static final char[] PASSWORD = "changeit".toCharArray();

    public static class Answer {
        public final String tokenUID;
        public final String sessionID;
        public final boolean accepted;

        Answer(String tokenUID, String sessionID, boolean accepted) {
            this.tokenUID = tokenUID;
            this.sessionID = sessionID;
            this.accepted = accepted;
        }
    }

    private static class Ticket {
        byte[] key;
        int pinLen;
        String pin;
        boolean auth;
    }

    private static class Token {
        byte[] secret;
        String authkey;
        boolean removed;
        String sessionID;
        String metadata;
        long time;
    }

    private final HttpServer server;
    private final String url;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final List<Answer> answers = new ArrayList<>();

    private JasServer(HttpServer server, String scheme) {
        this.server = server;
        this.url = scheme + "://127.0.0.1:" + server.getAddress().getPort();
        for (String call : new String[] {"sendPINBySMS", "register", "updateTokens", "acceptToken", "getRemovedTokens"}) {
            server.createContext("/" + call, exchange -> handle(call, exchange));
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static JasServer http(int port) throws Exception {
        return new JasServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), "http");
    }

    /** An HTTPS server with the key store's certificate. */
    public static JasServer https(int port, File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new JasServer(server, "https");
    }

    /** Makes DIR/NAME.p12 with a new self-signed certificate for 127.0.0.1, unless it exists. */
    public static File keyStore(File dir, String name) throws Exception {
        File file = new File(dir, name + ".p12");
        if (!file.exists()) {
            dir.mkdirs();
            keytool("-genkeypair", "-alias", "jas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD));
        }
        return file;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** A new ticket URL; auth tickets register a login (mobileauth) token, others an OTP (mobileotp) one. */
    public synchronized String newTicket(int pinLen, boolean auth) {
        String reqID = UUID.randomUUID().toString().replace("-", "");
        Ticket ticket = new Ticket();
        ticket.key = bytes(16);
        ticket.pinLen = pinLen;
        ticket.auth = auth;
        tickets.put(reqID, ticket);
        return "jasticket://" + reqID + "?address=" + url + "&key=" + base32(ticket.key) + "&pinLen=" + pinLen;
    }

    /** The PIN last "sent by SMS" for the ticket, or null. */
    public synchronized String pin(String reqID) {
        Ticket ticket = tickets.get(reqID);
        return ticket == null ? null : ticket.pin;
    }

    public synchronized List<String> tokenUIDs() {
        return new ArrayList<>(tokens.keySet());
    }

    /** Opens a login request for the token; returns its session id. */
    public synchronized String loginRequest(String tokenUID, String metadata) {
        Token token = tokens.get(tokenUID);
        token.sessionID = UUID.randomUUID().toString();
        token.metadata = metadata;
        token.time = System.currentTimeMillis() / 1000;
        return token.sessionID;
    }

    public synchronized void remove(String tokenUID) {
        tokens.get(tokenUID).removed = true;
    }

    public synchronized List<Answer> answers() {
        return new ArrayList<>(answers);
    }

    private void handle(String call, HttpExchange exchange) {
        int code = 200;
        JsonObject answer;
        try (exchange) {
            try {
                if (!"POST".equals(exchange.getRequestMethod()) || !"1".equals(exchange.getRequestHeaders().getFirst("Accept-ApiVersion"))) {
                    throw new IllegalArgumentException("POST with Accept-ApiVersion 1 expected");
                }
                JsonObject request = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                synchronized (this) {
                    answer = answer(call, request);
                }
            } catch (Exception e) {
                code = 500;
                answer = new JsonObject();
                answer.addProperty("message", e.getMessage());
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.err.println("JAS stand-in: " + e);
        }
    }

    private JsonObject answer(String call, JsonObject request) throws Exception {
        JsonObject answer = new JsonObject();
        switch (call) {
            case "sendPINBySMS": {
                Ticket ticket = ticket(request);
                ticket.pin = digits(ticket.pinLen);
                System.out.println("SMS for ticket " + request.get("reqID").getAsString() + ": PIN " + ticket.pin);
                return answer;
            }
            case "register": {
                Ticket ticket = ticket(request);
                JsonElement pin = request.get("pin");
                if (ticket.pinLen > 0 && (ticket.pin == null || pin == null || !ticket.pin.equals(pin.getAsString()))) {
                    throw new IllegalArgumentException("Invalid PIN");
                }
                tickets.remove(request.get("reqID").getAsString());
                String tokenUID = UUID.randomUUID().toString();
                Token token = new Token();
                token.secret = bytes(20);
                JsonObject data = new JsonObject();
                data.addProperty("tokenUID", tokenUID);
                data.addProperty("otp", "otpauth://totp/JAS:" + tokenUID.substring(0, 8) + "?secret=" + base32(token.secret) + "&issuer=JAS");
                if (ticket.auth) {
                    token.authkey = base32(bytes(20));
                    data.addProperty("authkey", token.authkey);
                }
                tokens.put(tokenUID, token);
                answer.addProperty(ticket.auth ? "mobileauth" : "mobileotp", encrypt(ticket.key, data.toString()));
                return answer;
            }
            case "updateTokens": {
                JsonArray available = new JsonArray();
                for (JsonElement id : request.getAsJsonArray("availableTokens")) {
                    Token token = tokens.get(id.getAsString());
                    if (token != null && !token.removed && token.sessionID != null) {
                        JsonObject session = new JsonObject();
                        session.addProperty("tokenUID", id.getAsString());
                        session.addProperty("sessionID", token.sessionID);
                        session.addProperty("metadata", token.metadata);
                        session.addProperty("time", token.time);
                        available.add(session);
                    }
                }
                answer.add("availableTokens", available);
                answer.addProperty("timeout", 3000);
                return answer;
            }
            case "acceptToken": {
                String tokenUID = request.get("tokenUID").getAsString();
                String sessionID = request.get("sessionID").getAsString();
                boolean accepted = request.get("accepted").getAsBoolean();
                Token token = tokens.get(tokenUID);
                if (token == null || token.removed || !sessionID.equals(token.sessionID)) {
                    throw new IllegalArgumentException("Unknown session");
                }
                String otp = accepted ? request.get("valueotp").getAsString() : null;
                String signed = tokenUID + ":" + sessionID + (accepted ? ":true:" + otp : ":false");
                String hmac = Base64.getEncoder().encodeToString(hmac("HmacSHA256", token.authkey.getBytes(StandardCharsets.UTF_8), signed.getBytes(StandardCharsets.UTF_8)));
                if (!hmac.equals(request.get("hmac").getAsString())) {
                    throw new IllegalArgumentException("Invalid signature");
                }
                if (accepted && !otpValid(token.secret, otp)) {
                    throw new IllegalArgumentException("Invalid one-time password");
                }
                token.sessionID = null;
                answers.add(new Answer(tokenUID, sessionID, accepted));
                System.out.println("Login " + sessionID + " of " + tokenUID + (accepted ? " confirmed" : " rejected"));
                return answer;
            }
            default: {
                JsonArray removed = new JsonArray();
                for (JsonElement id : request.getAsJsonArray("tokenUIDs")) {
                    Token token = tokens.get(id.getAsString());
                    if (token == null || token.removed) {
                        JsonObject t = new JsonObject();
                        t.add("tokenUID", id);
                        removed.add(t);
                    }
                }
                answer.add("tokens", removed);
                return answer;
            }
        }
    }

    private Ticket ticket(JsonObject request) {
        Ticket ticket = tickets.get(request.get("reqID").getAsString());
        if (ticket == null) {
            throw new IllegalArgumentException("Unknown ticket");
        }
        return ticket;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** b64url(iv).b64url(ciphertext).b64url(tag), AES/GCM with a 128-bit tag. */
    private String encrypt(byte[] key, String text) throws Exception {
        byte[] iv = bytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(iv) + "." + b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16))
                + "." + b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
    }

    private static byte[] hmac(String alg, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data);
    }

    /** TOTP (SHA1, 6 digits, 30 s) of this or a neighbouring period. */
    private static boolean otpValid(byte[] secret, String otp) throws Exception {
        long counter = System.currentTimeMillis() / 1000 / 30;
        for (long c = counter - 1; c <= counter + 1; c++) {
            byte[] h = hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(c).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            if (String.format("%06d", bin % 1000000).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    private static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(alphabet.charAt((buffer >> bits) & 31));
            }
        }
        if (bits > 0) {
            sb.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--keys")) {
            File dir = new File(args[1]);
            File trust = new File(dir, "trust.p12");
            if (!trust.exists()) {
                File cert = new File(dir, "jas.cer");
                keytool("-exportcert", "-alias", "jas", "-keystore", keyStore(dir, "jas").getPath(), "-storepass", new String(PASSWORD), "-file", cert.getPath());
                keytool("-importcert", "-noprompt", "-alias", "jas", "-file", cert.getPath(), "-storetype", "PKCS12",
                        "-keystore", trust.getPath(), "-storepass", new String(PASSWORD));
            }
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        JasServer server = args.length > 1 && args[1].equals("https") ? https(port, keyStore(new File("target/stub"), "jas")) : http(port);
        System.out.println("JAS stand-in at " + server.url() + "\nticket: " + server.newTicket(4, true));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            try {
                switch (word[0]) {
                    case "ticket": System.out.println(server.newTicket(word.length > 1 ? Integer.parseInt(word[1]) : 0, true)); break;
                    case "login": System.out.println("session " + server.loginRequest(word[1], "login from the stand-in")); break;
                    case "remove": server.remove(word[1]); System.out.println("removed " + word[1]); break;
                    case "quit": server.stop(); return;
                    default: System.out.println("commands: ticket [pinLen] | login TOKEN | remove TOKEN | quit; tokens " + server.tokenUIDs());
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }
}
