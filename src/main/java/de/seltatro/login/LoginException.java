/*
 * Checked exception that login calls throw, carrying a message and optionally the underlying
 * cause.
 */
package de.seltatro.login;

public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }

}
