/*
 * LoginException for failed REST calls that either wraps a transport failure as its cause or
 * records the HTTP status and body the service answered with.
 */
package de.seltatro.login.client;

import de.seltatro.login.LoginException;

public class RestException extends LoginException {

    private static final long serialVersionUID = 1L;

    private int httpStatus;
    private String response;

    /**
     * Leaves httpStatus 0 and response null.
     */
    public RestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestException(String message, int httpStatus, String response) {
        super(message);
        this.httpStatus = httpStatus;
        this.response = response;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getResponse() {
        return response;
    }

}
