/*
 * Loads login settings once, when the class is first used, from a properties file on the classpath
 * and exposes them as constants. A missing file leaves the client id and secret null and the
 * service URL at its default.
 */
package de.seltatro.login;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

    public static final String SERVICE_URL;
    public static final String CLIENT_ID;
    public static final String CLIENT_SECRET;

    private static final String FILENAME = "login.properties";
    
    static {
        ClassLoader loader = Configuration.class.getClassLoader();
        InputStream is = loader.getResourceAsStream(FILENAME);
        Properties config = new Properties();
        try {
            if (is != null) config.load(is);
        } catch (IOException e) {
            // A read error is only printed, so the fallbacks below still apply.
            e.printStackTrace();
        }
        SERVICE_URL = config.getProperty("login.service_url", "https://login.service.example");
        CLIENT_ID = config.getProperty("login.client_id");
        CLIENT_SECRET = config.getProperty("login.client_secret");
    }

}
