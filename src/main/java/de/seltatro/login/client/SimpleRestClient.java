/*
 * Sends one HTTP request per call to serviceUrl plus action. The string map becomes a form body
 * for POST, a query string for GET, or, for POST_CONTENT, its "content" entry sent as a JSON body.
 * The whole reply is read as text and returned only for status 200. Redirects, other statuses, I/O
 * errors and IllegalArgumentExceptions become RestExceptions. One HttpClient on a multithreaded
 * connection manager serves every call.
 */
package de.seltatro.login.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.log4j.Logger;

public class SimpleRestClient {

    /**
     * These values select the encoding in sendRequest; any other value makes it log an error and
     * return null.
     */
    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 2;
    public static final int METHOD_POST_CONTENT = 3;

    private static final Logger LOGGER = Logger.getLogger(SimpleRestClient.class);

    private HttpClient client;
    private String serviceUrl;

    public SimpleRestClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;

        HttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        client = new HttpClient(manager);
        HttpClientParams clientParams = new HttpClientParams();

        // höchstens eine Weiterleitung zulassen
        clientParams.setParameter("http.protocol.max-redirects", 1);
        client.setParams(clientParams);
    }

    /**
     * Reads until read returns -1, appending only the chars actually read each time, then closes
     * the reader.
     */
    private static String readStream(Reader isr) throws IOException {
        char[] buffer = new char[1024];
        StringBuilder stringBuilder = new StringBuilder();
        int length;

        while ((length = isr.read(buffer, 0, buffer.length)) >= 0) {
            stringBuilder.append(buffer, 0, length);
        }

        isr.close();
        return stringBuilder.toString();
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String sendRequest(String action, Map<String, String> query, int methodType) throws RestException {
        return sendRequest(action, query, methodType, null);
    }

    public String sendRequest(String action, Map<String, String> query, int methodType, Map<String, String> headers) throws RestException {
        String url = serviceUrl + action;
        // Only key names are logged, so values such as passwords stay out of the debug log.
        LOGGER.debug("Send request to URL: " + url + " - query: " + query.keySet());

        String response;
        HttpMethodBase method;

        // Parameters follow the map's iteration order, which a HashMap leaves unspecified.
        NameValuePair[] httpQuery = new NameValuePair[query.size()];
        
        int i = 0;
        for (String key : query.keySet()) {
            httpQuery[i++] = new NameValuePair(key, query.get(key));
        }

        switch (methodType) {
        case METHOD_POST:
            method = new PostMethod(url);
            method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            ((PostMethod) method).setRequestBody(httpQuery);
            break;
        case METHOD_GET:
            method = new GetMethod(url);
            method.setQueryString(httpQuery);
            break;
        case METHOD_POST_CONTENT:
            method = new PostMethod(url);

            StringRequestEntity entity;
            try {
                // Only the content entry is used and other keys are ignored. UTF-8 is always
                // available in Java, so this catch should not trigger.
                entity = new StringRequestEntity(query.get("content"), "application/json", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RestException("Erzeugung des Request fehlgeschlagen", e);
            }

            ((PostMethod) method).setRequestEntity(entity);
            break;
        default:
            LOGGER.error("Request failed, invalid method type: " + methodType);
            return null;
        }

        // Added before the caller's headers; addRequestHeader appends rather than replaces, so a
        // caller header with this name adds a second value.
        method.addRequestHeader("X-Requested-With", "XMLHttpRequest");

        // send additional headers
        if (headers != null) {
            for (String key : headers.keySet()) {
                method.addRequestHeader(key, headers.get(key));
            }
        }

        try {
            int statusCode = client.executeMethod(method);

            // The body is read before the status checks so that error exceptions can carry it.
            Reader reader = new InputStreamReader(method.getResponseBodyAsStream(), method.getResponseCharSet());
            response = readStream(reader);

            // An unfollowed 301 or 302 is reported as a bad URL instead of returning the redirect
            // page.
            if (statusCode == 302 || statusCode == 301) {
                throw new RestException("Fehlerhafte URL bei der Kommunikation (REDIRECT): " + url, statusCode, response);
            }

            if (statusCode != 200) {
                throw new RestException("Anfrage an URL '" + url + "' fehlgeschlagen - HTTP Fehlerstatus: " + statusCode, statusCode, response);
            }

        } catch (IOException | IllegalArgumentException e) {
            String msg = "Anfrage an URL '" + url + "' fehlgeschlagen - Ursache: " + e.getMessage();
            throw new RestException(msg, e);
        } finally {
            // Runs on success and failure alike, returning the connection to the shared manager.
            method.releaseConnection();
        }

        LOGGER.debug("REST raw response: " + response);
        return response;
    }

}
