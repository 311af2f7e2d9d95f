/*
 * Holds an auth code and its expiry date. LoginClient fills it from JSON keys such as auth_code
 * through Gson's underscore naming.
 */
package de.seltatro.login;

import java.util.Date;

public class Token {

    private String authCode;
    private Date tokenExpiresAt;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Date getTokenExpiresAt() {
        return tokenExpiresAt;
    }

    public void setTokenExpiresAt(Date tokenExpiresAt) {
        this.tokenExpiresAt = tokenExpiresAt;
    }

}
