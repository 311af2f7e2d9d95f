/*
 * Holds the identity the login service returns: username, token details and a metadata map. It
 * derives from the metadata which application the login belongs to, and the numeric company and
 * employee ids. There are no setters, so LoginClient fills the fields by mapping the JSON reply.
 * getCompanyId and getEmployeeId both call getLoginApplication first, so each throws unless the
 * metadata holds a non-empty member or insurer id.
 */
package de.seltatro.login;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class LoginPrincipal implements Serializable {

    public static final String LOGIN_APP_MAKLER             = "makler";
    public static final String LOGIN_APP_ADMIN              = "admin";
    public static final String LOGIN_APP_VERSICHERER        = "versicherer";

    private static final long serialVersionUID              = -8744315071615393508L;
    
    private static final String KEY_MITGLIEDER_ID           = "VEMA_Mitglieder.ID";
    private static final String KEY_VERSICHERER_ID          = "VEMA_Versicherer.ID";
    private static final String KEY_MITGLIEDER_MA_ID        = "VEMA_Mitarbeiter.ID";
    private static final String KEY_VERSICHERER_MA_ID       = "VEMA_VersicherMitarbeiter.ID";
    
    private String username;
    private String token;
    private boolean tokenOnce;
    private Date tokenExpiresAt;
    private Map<String, String> metadata;
    
    /**
     * The member id is checked first, so metadata holding both ids yields makler. A null metadata
     * map fails here with NullPointerException.
     */
    public String getLoginApplication() {
        if (metadata.get(KEY_MITGLIEDER_ID) != null && metadata.get(KEY_MITGLIEDER_ID).length() > 0) return LOGIN_APP_MAKLER;
        if (metadata.get(KEY_VERSICHERER_ID) != null && metadata.get(KEY_VERSICHERER_ID).length() > 0) return LOGIN_APP_VERSICHERER;
        throw new RuntimeException("Invalid Login Application");
    }

    /**
     * For makler the employee key is parsed, so "42" gives 42. Versicherer logins return 0 without
     * reading any key. A missing key throws, and a non-numeric value throws NumberFormatException.
     */
    public int getEmployeeId() {
        String idStr = null;
        String app = getLoginApplication();
        if (app.equals(LOGIN_APP_MAKLER)) idStr = metadata.get(KEY_MITGLIEDER_MA_ID);
        if (app.equals(LOGIN_APP_VERSICHERER)) return 0;
        if (idStr == null) throw new RuntimeException("Invalid metadata");
        return Integer.parseInt(idStr);
    }

    /**
     * Makler reads the member id and versicherer reads the insurer id, so
     * {"VEMA_Versicherer.ID":"7"} gives 7. A missing key throws, and an unparsable value throws
     * NumberFormatException.
     */
    public int getCompanyId() {
        String idStr = null;
        String app = getLoginApplication();
        if (app.equals(LOGIN_APP_MAKLER)) idStr = metadata.get(KEY_MITGLIEDER_ID);
        if (app.equals(LOGIN_APP_VERSICHERER)) idStr = metadata.get(KEY_VERSICHERER_ID);
        if (idStr == null) throw new RuntimeException("Invalid metadata");
        return Integer.parseInt(idStr);
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public boolean getTokenOnce() {
        return tokenOnce;
    }

    public Date getTokenExpiresAt() {
        return tokenExpiresAt;
    }

    @Override
    public String toString() {
        String text = "Username: " + username + " - "
                + "Token: " + token + " - "
                + "Token Once: " + tokenOnce + " - "
                + "Token Expires At: " + tokenExpiresAt + " - "
                + "Metadata: " + metadata;
        // The derived values are appended only if all three can be computed. Any RuntimeException,
        // including invalid metadata or a bad number, falls back to the plain text.
        try {
            return text + " - "
                + "App: " + getLoginApplication() + " - "
                + "Company: " + getCompanyId() + " - "
                + "Employee: " + getEmployeeId();
        } catch (RuntimeException e) {
            return text;
        }
    }

}
