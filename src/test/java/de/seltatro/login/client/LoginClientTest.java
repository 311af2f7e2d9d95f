/*
 * Integration tests of LoginClient against the login service that LoginServiceStub starts on port
 * 8089, plus SimpleRestClient against an in-process echo server and Configuration loaded without
 * its properties file. Most tests authenticate a user, issue an auth code for client demo and
 * check what validate, revokeAuthCode or a failing call gives. The service's German error texts
 * arrive unchanged as LoginException messages.
 */
package de.seltatro.login.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import de.seltatro.login.Configuration;
import de.seltatro.login.LoginException;
import de.seltatro.login.LoginPrincipal;
import de.seltatro.login.LoginServiceStub;
import de.seltatro.login.Token;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginClientTest {

    /**
     * JUnit 4 makes a new instance per test method, so the service URL changed in
     * failedServiceCallsGiveRestException does not reach other tests.
     */
    private final LoginClient client = new LoginClient();

    @BeforeClass
    public static void startService() throws Exception {
        LoginServiceStub.start();
    }

    /**
     * Issues a persistent auth code (true) for client demo from the principal's session token.
     */
    private Token issue(LoginPrincipal principal) throws LoginException {
        return client.issueForClient(principal.getToken(), "demo", true);
    }

    @Test
    public void authenticateGivesPrincipal() throws Exception {
        LoginPrincipal principal = client.authenticate("makler1", "passwort1");
        assertEquals("makler1", principal.getUsername());
        assertEquals(LoginPrincipal.LOGIN_APP_MAKLER, principal.getLoginApplication());
        assertEquals(100, principal.getCompanyId());
        assertEquals(7, principal.getEmployeeId());
    }

    @Test
    public void issueForClientGivesToken() throws Exception {
        Token token = issue(client.authenticate("makler1", "passwort1"));
        assertNotNull(token.getAuthCode());
        assertNotNull(token.getTokenExpiresAt());
    }

    @Test
    public void validateGivesUserOfCode() throws Exception {
        Token token = issue(client.authenticate("makler1", "passwort1"));
        assertEquals("makler1", client.validate(token.getAuthCode()).getUsername());
    }

    @Test
    public void revokedCodeFailsValidation() throws Exception {
        LoginPrincipal principal = client.authenticate("makler1", "passwort1");
        Token token = issue(principal);
        // Revocation passes the code together with the token it was issued from and the same
        // client id.
        client.revokeAuthCode(token.getAuthCode(), principal.getToken(), "demo");
        try {
            client.validate(token.getAuthCode());
            fail();
        } catch (LoginException e) {
            assertEquals("Der Anmeldecode ist ungültig oder abgelaufen", e.getMessage());
        }
    }

    @Test
    public void postContentSendsJsonBody() throws Exception {
        // Port 0 lets the system pick a free port. The handler returns the request body and its
        // Content-Type unchanged, so the assertion checks that POST_CONTENT sends the JSON as the
        // body, with the non-ASCII ü included.
        HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            SimpleRestClient rest = new SimpleRestClient("http://localhost:" + echo.getAddress().getPort() + "/");
            String json = "{\"name\": \"Müller\"}";
            assertEquals(json, rest.sendRequest("echo", Collections.singletonMap("content", json),
                    SimpleRestClient.METHOD_POST_CONTENT));
        } finally {
            // stop(0) shuts down without waiting for open exchanges.
            echo.stop(0);
        }
    }

    @Test
    public void wrongPasswordCarriesServiceMessage() throws Exception {
        try {
            client.authenticate("makler1", "falsch");
            fail();
        } catch (LoginException e) {
            assertEquals("Benutzername oder Passwort ist falsch", e.getMessage());
        }
    }

    @Test
    public void failedServiceCallsGiveRestException() throws Exception {
        try {
            // With this constructor argument the service answers status 500, which surfaces as a
            // RestException with that status.
            new LoginClient("falsch").authenticate("makler1", "passwort1");
            fail();
        } catch (RestException e) {
            assertEquals(500, e.getHttpStatus());
        }
        // An unknown path gives 404.
        client.getRestClient().setServiceUrl("http://localhost:8089/unbekannt/");
        try {
            client.authenticate("makler1", "passwort1");
            fail();
        } catch (RestException e) {
            assertEquals(404, e.getHttpStatus());
        }
        // Port 1 normally refuses connections, so there is no status and the RestException carries
        // the I/O failure as its cause.
        client.getRestClient().setServiceUrl("http://localhost:1/");
        try {
            client.authenticate("makler1", "passwort1");
            fail();
        } catch (RestException e) {
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void principalWithoutCompanyIsReturned() throws Exception {
        assertEquals("admin1", client.authenticate("admin1", "passwort3").getUsername());
    }

    @Test
    public void configurationWithoutPropertiesUsesDefaults() throws Exception {
        URL classes = Configuration.class.getProtectionDomain().getCodeSource().getLocation();
        // Loader with no parent over the same classes location that hides any resource named
        // login.properties, so Configuration is loaded and initialised a second time without it.
        // Classes outside that location and the JDK are not visible to it.
        ClassLoader withoutProperties = new URLClassLoader(new URL[] {classes}, null) {
            @Override
            public URL getResource(String name) {
                return name.equals("login.properties") ? null : super.getResource(name);
            }
        };
        // Passing true runs the static initialiser now, and get(null) then reads the public static
        // field it set.
        Class<?> configuration = Class.forName(Configuration.class.getName(), true, withoutProperties);
        assertEquals("https://login.service.example", configuration.getField("SERVICE_URL").get(null));
    }

    @Test
    public void versichererHasNoEmployee() throws Exception {
        LoginPrincipal principal = client.authenticate("versicherer1", "passwort2");
        assertEquals(LoginPrincipal.LOGIN_APP_VERSICHERER, principal.getLoginApplication());
        assertEquals(200, principal.getCompanyId());
        // Employee id is 0 here, against 7 for makler1.
        assertEquals(0, principal.getEmployeeId());
    }
}
