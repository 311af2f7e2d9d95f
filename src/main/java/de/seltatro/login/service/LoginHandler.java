package de.seltatro.login.service;

import de.seltatro.login.LoginException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Handler for the login process. Is used by <code>LoginFilter</code> and performs the following main tasks:<br>
 * - if login is successful, pass the login data to the configured <code>LoginDataProcessor</code> instances.<br>
 * - if login or session validation is unsuccessful, clear the stored session data.<br>
 * - if session is valid, keep the session data up to date
 */
class LoginHandler {
    /**
     * Debug log that gets the LoginException message when validation fails.
     */
    private static final Logger LOGGER = Logger.getLogger(LoginHandler.class);

    private List<LoginDataProcessor> dataProcessors;

    /**
     * The processor list is filled only through addDataProcessor and read on every
     * validateAuthCode call.
     */
    LoginHandler() {
        dataProcessors = new ArrayList<LoginDataProcessor>();
    }

    /**
     * Validates a new auth code and updates session state.
     *
     * @param session
     * @param authCode
     * @return success status
     */
    boolean validateAuthCode(HttpSession session, String authCode) {
        // A new LoginPass per call holds only the session, so the handler keeps no per-user state.
        // Any LoginException clears the session data, including data left by an earlier successful
        // login.
        LoginPass authPass = new LoginPass(session);
        try {
            authPass.validateAuthCode(authCode, dataProcessors);
        } catch (LoginException e) {
            LOGGER.debug(e.getMessage());
            authPass.clearSessionData();
            return false;
        }

        return true;
    }

    /**
     * Validate the current session's principal information (expiry of tokens)
     *
     * @param session
     * @return success status
     */
    boolean validateSession(HttpSession session) {
        // As with auth codes, a failed check removes the stored data, so the next request needs a
        // new auth code.
        LoginPass authPass = new LoginPass(session);
        try {
            authPass.validateSession();
        } catch (LoginException e) {
            LOGGER.debug(e.getMessage());
            authPass.clearSessionData();
            return false;
        }

        return true;
    }


    /**
     * Processors run in the order they were added here.
     */
    void addDataProcessor(LoginDataProcessor processor) {
        dataProcessors.add(processor);
    }
}
