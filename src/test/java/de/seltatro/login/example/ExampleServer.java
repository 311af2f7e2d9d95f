/*
 * Starts Jetty with LoginFilter in front of PrincipalServlet on every path, giving the filter
 * ExampleDataProcessor by class name through its dataProcessors init parameter. main also logs
 * makler1 in through LoginClient and prints a page URL carrying a fresh auth code. LoginFilterTest
 * reuses createServer.
 */
package de.seltatro.login.example;

import de.seltatro.login.Configuration;
import de.seltatro.login.LoginPrincipal;
import de.seltatro.login.Token;
import de.seltatro.login.client.LoginClient;
import de.seltatro.login.service.LoginDataProcessor;
import de.seltatro.login.service.LoginFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example web app: sets up LoginFilter in Jetty as a web.xml would, with one data processor and one servlet that shows
 * the principal. Needs the login service stand-in running (java stubs/LoginService.java).
 */
public class ExampleServer {

    /**
     * Written by ExampleDataProcessor and read back by PrincipalServlet, so the page shows whether
     * the processor ran for this session.
     */
    private static final String SESSION_KEY_FED = "exampleFedUser";

    public static class ExampleDataProcessor implements LoginDataProcessor {
        @Override
        public void feed(HttpSession session, LoginPrincipal principal) {
            session.setAttribute(SESSION_KEY_FED, principal.getUsername());
        }
    }

    public static class PrincipalServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // getSession() creates a session when none exists, so a missing login shows up as a
            // null principal below.
            HttpSession session = req.getSession();
            LoginPrincipal principal = LoginFilter.getLoginPrincipal(session);
            resp.setContentType("text/plain; charset=UTF-8");
            if (principal == null) {
                resp.getWriter().println("Kein Login in der Session");
                return;
            }
            resp.getWriter().println("Benutzer: " + principal.getUsername()
                    + ", Anwendung: " + principal.getLoginApplication()
                    + ", Firma: " + principal.getCompanyId()
                    + ", verarbeitet: " + session.getAttribute(SESSION_KEY_FED));
        }
    }

    public static Server createServer(int port) {
        Server server = new Server(port);
        // SESSIONS turns on Jetty's session handling, which getSession in the servlet needs.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Only REQUEST dispatches pass the filter, so forwards and includes inside the app are not
        // checked again.
        FilterHolder filter = context.addFilter(LoginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("dataProcessors", ExampleDataProcessor.class.getName());
        context.addServlet(PrincipalServlet.class, "/*");
        server.setHandler(context);
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Uses the first argument as the port, or 8080 without one.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = createServer(port);
        server.start();

        LoginClient client = new LoginClient();
        LoginPrincipal principal = client.authenticate("makler1", "passwort1");
        // Asks for a persistent code, so the login stays in the session after the first request.
        Token token = client.issueForClient(principal.getToken(), Configuration.CLIENT_ID, true);
        System.out.println("Open: http://[::1]:" + port + "/?auth_code=" + token.getAuthCode());
        server.join();
    }
}
