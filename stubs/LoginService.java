/*
 * Stand-in for the login service (a sign-in service that can't be had here), for tests and examples only.
 * It answers the four calls of LoginClient (api/v1/authenticate, issueForClient, validate, revokeAuthCode)
 * for the clients and users in stubs/login-service.properties and keeps tokens and auth codes in memory.
 *
 * Start: java stubs/LoginService.java [port]   (port 8089 when none is given)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginService {

    private static final long TOKEN_LIFETIME_SECONDS = 24 * 3600;
    private static final long DEFAULT_CODE_LIFETIME_SECONDS = 3600;

    private static final Properties CONFIG = new Properties();
    private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> AUTH_CODES = new ConcurrentHashMap<>();

    /** What a token or an auth code stands for. */
    private static class Grant {
        String username;
        String token;
        String client;
        boolean persistent = true;
        boolean revoked;
        long expiresAt;
    }

    /** An error answered as HTTP 500 with JSON {"type", "message"}. */
    private static class ServiceError extends Exception {
        final String type;

        ServiceError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "login-service.properties"))) {
            CONFIG.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", LoginService::handle);
        server.start();
        System.out.println("Login service stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        int status = 200;
        String body;
        try {
            switch (path) {
            case "/api/v1/authenticate":
                body = authenticate(params);
                break;
            case "/api/v1/issueForClient":
                body = issueForClient(params);
                break;
            case "/api/v1/validate":
                body = validate(params);
                break;
            case "/api/v1/revokeAuthCode":
                body = revokeAuthCode(params);
                break;
            default:
                status = 404;
                body = "{\"message\": \"Not found\"}";
            }
        } catch (ServiceError e) {
            status = 500;
            body = "{\"type\": " + quote(e.type) + ", \"message\": " + quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String authenticate(Map<String, String> params) throws ServiceError {
        checkKnownSecret(params.get("secret"));
        String username = params.get("username");
        String password = CONFIG.getProperty("user." + username + ".password");
        if (username == null || password == null || !password.equals(params.get("password"))) {
            throw new ServiceError("LoginException", "Benutzername oder Passwort ist falsch");
        }
        Grant grant = new Grant();
        grant.username = username;
        grant.token = UUID.randomUUID().toString();
        grant.expiresAt = now() + TOKEN_LIFETIME_SECONDS;
        TOKENS.put(grant.token, grant);
        return principal(grant);
    }

    private static String issueForClient(Map<String, String> params) throws ServiceError {
        String client = params.get("client");
        checkClientSecret(client, params.get("secret"));
        Grant token = TOKENS.get(String.valueOf(params.get("token")));
        if (token == null || token.expiresAt < now()) {
            throw new ServiceError("LoginException", "Unbekanntes oder abgelaufenes Token");
        }
        String expiresIn = params.get("expires_in");
        Grant code = new Grant();
        code.username = token.username;
        code.token = token.token;
        code.client = client;
        code.persistent = Boolean.parseBoolean(params.get("persistent"));
        code.expiresAt = now() + (expiresIn != null ? Long.parseLong(expiresIn) : DEFAULT_CODE_LIFETIME_SECONDS);
        String authCode = UUID.randomUUID().toString();
        AUTH_CODES.put(authCode, code);
        return "{\"auth_code\": " + quote(authCode) + ", \"token_expires_at\": " + quote(date(code.expiresAt)) + "}";
    }

    private static String validate(Map<String, String> params) throws ServiceError {
        checkKnownSecret(params.get("secret"));
        Grant code = AUTH_CODES.get(String.valueOf(params.get("auth_code")));
        if (code == null || code.revoked || code.expiresAt < now()) {
            throw new ServiceError("LoginException", "Der Anmeldecode ist ung\u00fcltig oder abgelaufen");
        }
        checkClientSecret(code.client, params.get("secret"));
        return principal(code);
    }

    private static String revokeAuthCode(Map<String, String> params) throws ServiceError {
        Grant code = AUTH_CODES.get(String.valueOf(params.get("auth_code")));
        if (code == null || !code.token.equals(params.get("token")) || !code.client.equals(params.get("client"))) {
            throw new ServiceError("LoginException", "Der Anmeldecode ist unbekannt");
        }
        code.revoked = true;
        return "{\"revoked\": true}";
    }

    private static void checkKnownSecret(String secret) throws ServiceError {
        for (String key : CONFIG.stringPropertyNames()) {
            if (key.startsWith("client.") && key.endsWith(".secret") && CONFIG.getProperty(key).equals(secret)) {
                return;
            }
        }
        throw new ServiceError("FatalErrorException", "Invalid client secret");
    }

    private static void checkClientSecret(String client, String secret) throws ServiceError {
        String expected = CONFIG.getProperty("client." + client + ".secret");
        if (expected == null || !expected.equals(secret)) {
            throw new ServiceError("FatalErrorException", "Invalid client secret");
        }
    }

    private static String principal(Grant grant) {
        String prefix = "user." + grant.username + ".";
        StringBuilder metadata = new StringBuilder();
        for (String key : CONFIG.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(prefix + "password")) {
                metadata.append(metadata.length() > 0 ? ", " : "")
                        .append(quote(key.substring(prefix.length()))).append(": ").append(quote(CONFIG.getProperty(key)));
            }
        }
        return "{\"username\": " + quote(grant.username)
                + ", \"token\": " + quote(grant.token)
                + ", \"token_once\": " + !grant.persistent
                + ", \"token_expires_at\": " + quote(date(grant.expiresAt))
                + ", \"metadata\": {" + metadata + "}}";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String date(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(epochSeconds * 1000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
