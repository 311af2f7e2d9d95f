package de.seltatro.login.service;

import de.seltatro.login.Configuration;
import de.seltatro.login.LoginException;
import de.seltatro.login.LoginPrincipal;
import de.seltatro.login.client.LoginClient;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * A <code>LoginPass</code> represents one "pass" of the authentication process. This means, either the user calls the login
 * page and provides credentials for the first time or the server creates a request with user credentials. For each such pass,
 * a <code>LoginSessionData</code> instance is created. Upon a new pass, a <code>LoginPass</code> instance is instantiated
 * and handles all of the authentication work.
 */
class LoginPass {
    private static final Logger LOGGER = Logger.getLogger(LoginPass.class);

    /**
     * The single attribute under which login data is kept. getLoginSessionData and
     * LoginFilter.getLoginPrincipal read the same key.
     */
    private static final String SESSION_KEY = "vemaLoginSessionData";

    // after these many seconds re-validation is performed, even within the same session
    private static final int REVALIDATE_AFTER_SECONDS = 60;

    // after these many passes re-validation is performed, even within the same session
    private static final int REVALIDATE_AFTER_PASSES = 10;

    private HttpSession session;

    LoginPass(HttpSession session) {
        this.session = session;
    }

    /**
     * Fetches the <code>LoginSessionData</code> instance from the <code>HttpSession</code>.
     *
     * @param session
     * @return LoginSessionData instance
     */
    static LoginSessionData getLoginSessionData(HttpSession session) {
        return (LoginSessionData) session.getAttribute(SESSION_KEY);
    }

    /**
     * Validates a new login, performs <code>LoginDataProcessor</code> and set session data accordingly.
     * <p>
     *
     * @param authCode
     * @param dataProcessors
     * @throws LoginException
     */
    void validateAuthCode(String authCode, List<LoginDataProcessor> dataProcessors) throws LoginException {
        LOGGER.debug("validateAuthCode");

        // Order matters: remote validation first, then processors, then saving. If a processor
        // throws, nothing is saved and the handler clears the session data.
        LoginPrincipal principal = validate(authCode);
        LoginSessionData sessionData = initSessionData(authCode, principal);
        processData(principal, dataProcessors);

        saveSessionData(sessionData);
    }

    /**
     * Performs session validation for the current session. This is done by checking the <code>LoginSessionData</code> instance
     * stored in the current <code>HttpSession</code> and checking expiry dates.
     *
     * @throws LoginException If an error occurs during the validation process.
     */
    void validateSession() throws LoginException {
        LoginSessionData sessionData = loadSessionData();

        if (sessionData == null) {
            throw new LoginException("Could not validate login from session, session data is null");
        }

        // validation expired, re-check
        if (validationExpired(sessionData)) {
            LoginPrincipal principal = validate(sessionData.getAuthCode());
            sessionData = initSessionData(sessionData.getAuthCode(), principal);
        }

        sessionData.setNumPasses(sessionData.getNumPasses() + 1);
        saveSessionData(sessionData);
    }

    /**
     * Checks if session needs to be validated remotely
     *
     * @param sessionData
     * @return true if the pass limit or the expiry time has been reached
     */
    private boolean validationExpired(LoginSessionData sessionData) throws LoginException {
        // Either limit alone forces a remote check.
        if (sessionData.getNumPasses() >= REVALIDATE_AFTER_PASSES) {
            LOGGER.debug("expiry check: maximum passes exceeded");
            return true;
        }

        // Expiration times are stored in epoch seconds, not milliseconds.
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime >= sessionData.getExpirationTime()) {
            LOGGER.debug("expiry check: expiry time exceeded");
            return true;
        }

        LOGGER.debug("Current token is still valid, expiration: " + sessionData.getExpirationTime()
                + " - number of passes: " + sessionData.getNumPasses());
        return false;
    }

    private LoginPrincipal validate(String authCode) throws LoginException {
        if (authCode == null || authCode.length() == 0) {
            throw new LoginException("Unable to authenticate without auth_code");
        }

        // A new client is built per call with the configured client secret.
        LoginClient cl = new LoginClient(Configuration.CLIENT_SECRET);
        LoginPrincipal p = cl.validate(authCode);
        if (p == null) {
            throw new LoginException("Authentication principal is null after service call");
        }
        return p;
    }

    private void processData(LoginPrincipal principal, List<LoginDataProcessor> dataProcessors) throws LoginException {
        // The first processor that throws stops the rest and aborts the login.
        for (LoginDataProcessor p : dataProcessors) {
            p.feed(session, principal);
        }
    }

    private LoginSessionData initSessionData(String authCode, LoginPrincipal principal) {
        LoginSessionData sessionData = new LoginSessionData();
        sessionData.setAuthCode(authCode);
        sessionData.setPrincipal(principal);

        // set token expiration date (now + REVALIDATE_AFTER_SECONDS seconds)
        long currentTime = System.currentTimeMillis() / 1000;
        long sessionExpiry = currentTime + REVALIDATE_AFTER_SECONDS;
        LOGGER.debug("Setting token expiration to: " + sessionExpiry);
        sessionData.setExpirationTime(sessionExpiry);

        return sessionData;
    }

    /**
     * Returns null when the attribute is absent. A value of another type under the key fails with
     * ClassCastException.
     */
    private LoginSessionData loadSessionData() throws LoginException {
        if (session == null) {
            throw new LoginException("Session is null");
        }

        LoginSessionData sessionData = null;
        Object dataObj = session.getAttribute(SESSION_KEY);
        if (dataObj != null) {
            sessionData = (LoginSessionData) dataObj;
            LOGGER.debug("Session contains valid sessionData: " + sessionData);
        }

        return sessionData;
    }

    private void saveSessionData(LoginSessionData sessionData) {
        if (sessionData == null) {
            LOGGER.warn("session data is null during save.");
            return;
        }

        // The principal is non-null here because validate throws on null. One-time token data is
        // never kept, so every later request needs a new auth code.
        if (sessionData.getPrincipal().getTokenOnce()) {
            LOGGER.debug("do not save session, this is a one-time token");
            clearSessionData();
            return;
        }

        session.setAttribute(SESSION_KEY, sessionData);
    }

    void clearSessionData() {
        // Setting null has the same effect as removing the attribute.
        session.setAttribute(SESSION_KEY, null);
    }
}
