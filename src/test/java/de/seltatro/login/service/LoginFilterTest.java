/*
 * End-to-end tests of LoginFilter through one ExampleServer per class on a free port, driven by
 * HttpURLConnection without following redirects. Auth codes are issued to makler1 for client demo
 * by the login service on port 8089. The tests cover the auth_code parameter with its redirect and
 * session cookie, the X-VEMA-AUTH-CODE header, redirects to the login page, status 418, one-time
 * codes, the limit after revocation and requests from 127.0.0.1.
 */
package de.seltatro.login.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seltatro.login.LoginPrincipal;
import de.seltatro.login.LoginServiceStub;
import de.seltatro.login.client.LoginClient;
import de.seltatro.login.example.ExampleServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginFilterTest {

    private static final String HEADER = "X-VEMA-AUTH-CODE";

    private static Server server;
    private static String base;

    private final LoginClient client = new LoginClient();
    /**
     * Set by issue, so a test can later revoke with the token the code came from.
     */
    private LoginPrincipal principal;

    @BeforeClass
    public static void startServer() throws Exception {
        LoginServiceStub.start();
        server = ExampleServer.createServer(0);
        server.start();
        base = "http://[::1]:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private String issue(boolean persistent) throws Exception {
        principal = client.authenticate("makler1", "passwort1");
        return client.issueForClient(principal.getToken(), "demo", persistent).getAuthCode();
    }

    /** Sends a GET without following redirects; headers are given as name, value pairs. */
    private static HttpURLConnection get(String url, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects must be seen, not followed.
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Sends the request now, so callers can read status and headers.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Call only for 2xx answers, because getInputStream throws IOException for error statuses.
     */
    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String sessionCookie(HttpURLConnection connection) {
        // Keeps the name=value part of the Set-Cookie header, taking the last one if there are
        // several. A response without that header makes this throw NullPointerException.
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static String loginUrl(String url) throws Exception {
        // Location expected for a redirect to the login page, with the return URL encoded as one
        // parameter.
        return "http://localhost:8089/?client=demo&type=token&redirect=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void authCodeRedirectsAndSessionGivesPrincipal() throws Exception {
        HttpURLConnection first = get(base + "/seite?auth_code=" + issue(true) + "&a=1");
        assertEquals(302, first.getResponseCode());
        // auth_code is dropped from the query while a=1 stays.
        assertEquals(base + "/seite?a=1", first.getHeaderField("Location"));

        HttpURLConnection second = get(base + "/seite?a=1", "Cookie", sessionCookie(first));
        assertEquals(200, second.getResponseCode());
        // "verarbeitet: makler1" shows the data processor fed this session.
        assertEquals("Benutzer: makler1, Anwendung: makler, Firma: 100, verarbeitet: makler1", body(second).trim());
    }

    @Test
    public void headerCodePassesAtOnce() throws Exception {
        // A header code passes in the same request, without a redirect.
        HttpURLConnection connection = get(base + "/seite", HEADER, issue(true));
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection).startsWith("Benutzer: makler1"));
    }

    @Test
    public void noValidLoginIsSentToLoginService() throws Exception {
        HttpURLConnection browser = get(base + "/seite?a=1");
        assertEquals(302, browser.getResponseCode());
        assertEquals(loginUrl(base + "/seite?a=1"), browser.getHeaderField("Location"));

        // An unknown code counts as no login and is still stripped from the return URL.
        HttpURLConnection invalidCode = get(base + "/seite?auth_code=unbekannt&a=1");
        assertEquals(302, invalidCode.getResponseCode());
        assertEquals(loginUrl(base + "/seite?a=1"), invalidCode.getHeaderField("Location"));

        // Ajax requests and header-code requests get 418 instead of a redirect.
        assertEquals(418, get(base + "/seite", "X-Requested-With", "XMLHttpRequest").getResponseCode());
        assertEquals(418, get(base + "/seite", HEADER, "unbekannt").getResponseCode());
    }

    @Test
    public void onceCodeLeavesNoSession() throws Exception {
        // A once code serves its request but leaves no login in the session, so the next request
        // with the cookie is redirected.
        HttpURLConnection first = get(base + "/seite", HEADER, issue(false));
        assertEquals(200, first.getResponseCode());

        HttpURLConnection second = get(base + "/seite", "Cookie", sessionCookie(first));
        assertEquals(302, second.getResponseCode());
    }

    @Test
    public void revokedCodeFailsAtPassLimit() throws Exception {
        String authCode = issue(true);
        String cookie = sessionCookie(get(base + "/seite?auth_code=" + authCode));
        client.revokeAuthCode(authCode, principal.getToken(), "demo");

        // After revocation the session still passes exactly ten requests, and the eleventh fails
        // and is sent to the login page.
        for (int pass = 0; pass < 10; pass++) {
            assertEquals(200, get(base + "/seite", "Cookie", cookie).getResponseCode());
        }
        HttpURLConnection afterLimit = get(base + "/seite", "Cookie", cookie);
        assertEquals(302, afterLimit.getResponseCode());
        // The return URL keeps a trailing ? when the request had no query.
        assertEquals(loginUrl(base + "/seite?"), afterLimit.getHeaderField("Location"));
    }

    @Test
    public void localhostSkipsRedirectButNeedsLogin() throws Exception {
        String local = base.replace("[::1]", "127.0.0.1");
        HttpURLConnection withCode = get(local + "/seite?auth_code=" + issue(true));
        assertEquals(200, withCode.getResponseCode());
        assertNull(withCode.getHeaderField("Location"));

        HttpURLConnection noLogin = get(local + "/seite");
        assertEquals(302, noLogin.getResponseCode());
        assertEquals(loginUrl(local + "/seite?"), noLogin.getHeaderField("Location"));
    }
}
