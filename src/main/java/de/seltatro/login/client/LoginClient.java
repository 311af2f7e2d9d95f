/*
 * Wraps the login service's HTTP API. Each public call builds a string map, sends it through one
 * shared SimpleRestClient with a fixed User-Agent header, and maps the JSON reply with a Gson
 * instance. That Gson instance uses underscore field names and offset timestamps. authenticate,
 * validate and issueForClient include the client secret, while revokeAuthCode does not. Every
 * RestException goes to handleRestException, which turns a readable HTTP 500 message into a
 * LoginException and rethrows everything else.
 */
package de.seltatro.login.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.seltatro.login.Configuration;
import de.seltatro.login.LoginException;
import de.seltatro.login.LoginPrincipal;
import de.seltatro.login.Token;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoginClient {

    private static final Logger LOGGER       = Logger.getLogger(LoginClient.class);

    private static final String VERSION      = "2.2.0";

    private static final String API_PREFIX               = "api/v1/";
        private static final String ACTION_VALIDATE          = API_PREFIX + "validate";
        private static final String ACTION_AUTHENTICATE      = API_PREFIX + "authenticate";
        private static final String ACTION_ISSUE_FOR_CLIENT  = API_PREFIX + "issueForClient";
        private static final String ACTION_REVOKE_AUTH_CODE  = API_PREFIX + "revokeAuthCode";

    private final SimpleRestClient restClient;

    private Gson gson;
    private String secret;
    private Map<String, String> requestHeaders;

    /**
     * Uses the secret from login.properties, which is null when the file or key is missing.
     */
    public LoginClient() {
        this(Configuration.CLIENT_SECRET);
    }

    public LoginClient(String secret) {
        this.restClient = new SimpleRestClient(Configuration.SERVICE_URL);
        this.secret = secret;
        this.requestHeaders = new HashMap<>();
        // Underscore naming maps a key like token_expires_at to tokenExpiresAt. The pattern parses
        // dates such as 2020-01-31T12:00:00+01:00 or ones ending in Z.
        this.gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

        this.requestHeaders.put("User-Agent", "LoginClient/" + VERSION + " (JAVA)");
    }

    public LoginPrincipal authenticate(String username, String password) throws LoginException {
        Map<String, String> query = new HashMap<>();
        query.put("username", username);
        query.put("password", password);
        query.put("secret", secret);

        // POST puts the credentials in the form body rather than the URL.
        return sendPricipalRequest(ACTION_AUTHENTICATE, query, SimpleRestClient.METHOD_POST);
    }

    public LoginPrincipal validate(String auth_code) throws LoginException {
        Map<String, String> query = new HashMap<>();
        query.put("auth_code", auth_code);
        query.put("secret", secret);

        // Sent as GET, so these values become URL query parameters.
        return sendPricipalRequest(ACTION_VALIDATE, query, SimpleRestClient.METHOD_GET);
    }

    public Token issueForClient(String token, String client, boolean persistent) throws LoginException {
        return issueForClient(token, client, persistent, null);
    }

    /**
     * persistent is sent as "true" or "false", and expires_in is sent only when expiresIn is
     * non-null.
     */
    public Token issueForClient(String token, String client, boolean persistent, Integer expiresIn) throws LoginException {
        Map<String, String> query = new HashMap<>();
        query.put("token", token);
        query.put("client", client);
        query.put("secret", secret);
        query.put("persistent", Boolean.toString(persistent));
        if (expiresIn != null) query.put("expires_in", Integer.toString(expiresIn));

        String rawResponse = null;

        try {
            rawResponse = restClient.sendRequest(ACTION_ISSUE_FOR_CLIENT, query, SimpleRestClient.METHOD_POST, requestHeaders);
        } catch (RestException e) {
            // handleRestException throws on every path, so the parse below never runs after a
            // failed request.
            handleRestException(e, ACTION_ISSUE_FOR_CLIENT);
        }

        Token result = gson.fromJson(rawResponse, Token.class);
        LOGGER.debug("issueForClient result: " + result);
        
        return result;
    }

    public void revokeAuthCode(String authCode, String token, String client) throws LoginException {
        Map<String, String> query = new HashMap<>();
        query.put("auth_code", authCode);
        query.put("token", token);
        query.put("client", client);

        // The response body is ignored; only a non-200 status or a transport error signals
        // failure.
        try {
            restClient.sendRequest(ACTION_REVOKE_AUTH_CODE, query, SimpleRestClient.METHOD_POST, requestHeaders);
        } catch (RestException e) {
            handleRestException(e, ACTION_REVOKE_AUTH_CODE);
        }
    }

    public SimpleRestClient getRestClient() {
        return restClient;
    }

    /**
     * Returns whatever Gson maps from the body. An empty body gives null rather than an exception.
     */
    private LoginPrincipal sendPricipalRequest(String action, Map<String, String> query, int methodType) throws LoginException {
        String response = null;

        try {
            response = restClient.sendRequest(action, query, methodType, requestHeaders);
        } catch (RestException e) {
            handleRestException(e, action);
        }

        LoginPrincipal principal = gson.fromJson(response, LoginPrincipal.class);
        LOGGER.debug("Request successful, principal data: " + principal);

        return principal;
    }

    /**
     * Only a 500 that carries a body becomes a LoginException; other statuses, and a 500 without a
     * body, rethrow the original exception. For example, {"message":"bad password","type":"X"}
     * yields a LoginException saying bad password, while type FatalErrorException rethrows.
     */
    private void handleRestException(RestException e, String action) throws LoginException {
        if (e.getHttpStatus() == 500) {
            String response = e.getResponse();

            if (response != null) {
                // A body not starting with a brace is taken as a plain message with its quotes
                // stripped, so "\"Locked\"" becomes Locked.
                boolean isJson = response.startsWith("{");
                if (!isJson) {
                    response = response.replaceAll("\"", "");
                } else {
                    Type type = new TypeToken<Map<String, String>>(){}.getType();
                    Map<String, String> result = gson.fromJson(response, type);
                    if (result != null) {
                        // If the JSON has no message key, the LoginException carries a null
                        // message.
                        response = result.get("message");

                        if (result.get("type") != null
                                && result.get("type").equals("FatalErrorException")) {
                            throw e; // Throw general RestException for Fatal Error
                        }

                    } else {
                        response = "Unbekannter Fehler bei Kommunikation mit dem Login-System";
                    }
                }

                throw new LoginException(response, e);
            }
        }

        throw e;
    }

}
