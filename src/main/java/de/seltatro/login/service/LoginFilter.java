package de.seltatro.login.service;

import de.seltatro.login.Configuration;
import de.seltatro.login.LoginPrincipal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The login filter is the most important part of the login module. It implements a <code>javax.servlet.Filter</code> interface and might be mapped to any restricted URL
 * that needs to be secured. In order to prevent access to certain servlet classes, map this filter to the servlet class
 * definition in <code>web.xml</code>. In order to secure an entire web site or multiple URLs/servlets, map it to each
 * URL using an URL pattern. During authentication the filter creates a <code>LoginHandler</code> instance that performs
 * all of the authentication logic. At the end of a successful authentication a <code>LoginSessionData</code> instance is
 * stored in the session that performs the following main tasks: <br>
 * - store the <code>LoginPrincipal</code> object retrieved during authentication <br>
 * - holds information about the current token to determine if it needs to be re-validated <br>
 * <p>
 * This is the most basic setup for a secured application. It will validate logins but not further processing takes
 * place. In order to process login data, create a custom subclass of <code>LoginDataProcessor</code> and override
 * the <code>feed</code> method. Add your processor(s) to the web.xml filter configuration via
 * <pre>
 * {@code
 * <init-param>
 *  <param-name>dataProcessors</param-name>
 *  <param-value>de.seltatro.YourDataProcessor,de.seltatro.YourOtherDataProcessor</param-value>
 * </init-param>
 * }
 * </pre>
 * </p>
 * <p>
 * Upon initialization the filter populates an instance of the <code>LoginHandler</code> class that encapsulates all
 * authentication logic. It adds the processor instances you configured before and will use them when
 * processing authentication.
 * </p>
 */
public class LoginFilter implements Filter {
    /**
     * Filter-level log for request URI, caller IP, redirect targets and failure branches.
     */
    private static final Logger LOGGER = Logger.getLogger(LoginFilter.class);

    private static final String INIT_PARAM_PROCESSORS = "dataProcessors";

    private static final String REQUEST_TOKEN_NAME = "auth_code";
    private static final String REQUEST_HEADER_NAME = "X-VEMA-AUTH-CODE";

    /**
     * Built once in init and shared by all requests, so the processors added there apply to every
     * login through this filter.
     */
    private LoginHandler authHandler;

    /**
     * Retrieves the <code>LoginPrincipal</code> from the session data
     *
     * @param session
     * @return principal instance
     */
    public static LoginPrincipal getLoginPrincipal(HttpSession session) {
        LoginSessionData data = LoginPass.getLoginSessionData(session);
        if (data == null) {
            return null;
        }
        return data.getPrincipal();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Processors are added in the listed order, which is the order feed is called. A name that
        // cannot be loaded, including an empty entry from a trailing comma, is only logged and the
        // filter still starts.
        authHandler = new LoginHandler();
        String processorConfig = filterConfig.getInitParameter(INIT_PARAM_PROCESSORS);
        if (processorConfig != null) {
            String[] dataProcessors = processorConfig.split(",");
            for (String processorClass : dataProcessors) {
                initDataProcessor(processorClass.trim());
            }
        }
    }

    /**
     * Implements authentication on a servlet level. Logic works as follows:
     * <p>
     * 1) if auth_code is present and is valid: do remote authentication and redirect the user with all other URL
     * parameters preserved.
     * 2) if auth_code is present an dit isn't valid: redirect user to login page.
     * 3) if auth_code is not present, validate against current session.
     * 4) if the session oder remote authentication is successful, call cain.doFilter to pass on the request.
     * 5) if the session oder remote authentication isn't successful, display login page.
     * <p>
     *
     * @param req
     * @param resp
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // getSession() creates a session when none exists, so session is not null here and a
        // failed check still leaves a session behind.
        HttpSession session = request.getSession();

        String ipAddress = request.getRemoteAddr();

        LOGGER.debug("Running authentication filter on URI : " + request.getRequestURI());
        LOGGER.debug("Remote IP: " + ipAddress);

        boolean localAccess = false;

        // prevent running in endless redirect loop on localhost
        if (ipAddress != null && ipAddress.equals("127.0.0.1")) {
            LOGGER.debug("Access from localhost, prevent redirects");
            localAccess = true;
        }

        String auth_code = request.getParameter(REQUEST_TOKEN_NAME);

        // The parameter is checked before the header and the session. A non-empty parameter that
        // fails validation ends in handleInvalidLogin even if the header or the existing session
        // would have passed.
        if (auth_code != null && auth_code.length() > 0) {
            if (authHandler.validateAuthCode(session, auth_code)) {
                // run a redirect to get rid of the status token in request (secure)
                if (!localAccess) {
                    // The redirect target is the same URL without auth_code, so the next request
                    // is checked against the session data just saved.
                    String redirectUrl = getUrlWithoutLoginParams(request);
                    LOGGER.debug("Remove auth_code, redirect to: " + redirectUrl);
                    response.sendRedirect(redirectUrl);
                } else
                    chain.doFilter(req, resp);

                return;
            } else {
                handleInvalidLogin(request, response);
                return;
            }
        }

        // validate through header as well
        String header_auth_code = request.getHeader(REQUEST_HEADER_NAME);
        // The header path never redirects; the request passes straight on or fails.
        if (header_auth_code != null && header_auth_code.length() > 0) {
            if (authHandler.validateAuthCode(session, header_auth_code)) {
                chain.doFilter(req, resp);
                return;
            } else {
                handleInvalidLogin(request, response);
                return;
            }
        }

        // no auth_code? try to validate against session
        if (authHandler.validateSession(session)) {
            LOGGER.debug("Sucessful auth with session");
            chain.doFilter(req, resp);
            return;
        }

        handleInvalidLogin(request, response);
    }

    private void handleInvalidLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // These callers get status 418 instead of a redirect to the login page. Presence of the
        // header constant alone counts, even when it is empty and was therefore skipped as a
        // credential above.
        boolean reqWithXMLHeader = request.getHeader("X-Requested-With") != null &&
                request.getHeader("X-Requested-With").equals("XMLHttpRequest");
        boolean reqWithVemaHeader = request.getHeader(REQUEST_HEADER_NAME) != null;

        if (reqWithXMLHeader || reqWithVemaHeader) {
            LOGGER.debug("Authentication failed on AJAX/service call, sending 418 response.");
            response.setStatus(418);
            return;
        } else {
            String currentUrl = getUrlWithoutLoginParams(request);
            String redirectUrl = String.format("%s?client=%s&type=token&redirect=%s", Configuration.SERVICE_URL,
                    Configuration.CLIENT_ID, URLEncoder.encode(currentUrl, "UTF-8"));
            LOGGER.debug("Authentication failed, redirecting to login URL: " + redirectUrl);
            response.sendRedirect(redirectUrl);
            return;
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * The class needs an accessible no-argument constructor for newInstance. Any failure is logged
     * as fatal and that processor is skipped instead of failing init.
     */
    private void initDataProcessor(String processorClass) {
        Object processorObj = null;
        try {
            processorObj = Class.forName(processorClass).newInstance();
        } catch (Exception e) {
            LOGGER.fatal("Failed to initialize processor class from servlet configuration", e);
            return;
        }

        if (!(processorObj instanceof LoginDataProcessor)) {
            LOGGER.fatal("Failed to initialize processor class from servlet configuration, not an instance of LoginDataProcessor");
            return;
        }

        authHandler.addDataProcessor((LoginDataProcessor) processorObj);
    }

    private String getUrlWithoutLoginParams(HttpServletRequest request) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        url.append(request.getRequestURL() + "?");

        Enumeration names = request.getParameterNames();
        String sep = "";
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.equals(REQUEST_TOKEN_NAME))
                continue;

            for (String value : request.getParameterValues(name)) {
                url.append(sep + name + "=" + URLEncoder.encode(value, "UTF-8"));
                sep = "&";
            }
        }

        return url.toString();
    }

}
