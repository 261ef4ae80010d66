/*
 * Builds one ServiceCheck from the servlet's init parameters and reruns it on every GET or POST,
 * answering with the HTTP status alone. ServiceCheck loads the login page from the configured
 * host, posts the username, password and named form fields, checks for the required cookies and
 * then logs out. init must finish before requests arrive, because the check object is stored only
 * once every required parameter has been read and the hostname resolved.
 */
package edu.welmelia.sso.cas;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A CAS as a Service Check.
 */
public class ServiceCheckHttpServlet extends HttpServlet {
    /**
     * The servlet parameter "cookies".
     */
    private static final String PARAM_COOKIES = "cookies";

    /**
     * The servlet parameter "enableSSL".
     */
    private static final String PARAM_ENABLE_SSL = "enableSSL";

    /**
     * The servlet parameter "fields".
     */
    private static final String PARAM_FIELDS = "fields";

    /**
     * The servlet parameter "hostname".
     */
    private static final String PARAM_HOSTNAME = "hostname";

    /**
     * The servlet parameter "login".
     */
    private static final String PARAM_LOGIN = "login";

    /**
     * The servlet parameter "logout".
     */
    private static final String PARAM_LOGOUT = "logout";

    /**
     * The servlet parameter "password".
     */
    private static final String PARAM_PASSWORD = "password";

    /**
     * The servlet parameter "username".
     */
    private static final String PARAM_USERNAME = "username";

    /**
     * Static logging object.
     */
    private static final Logger logger = Logger.getLogger(ServiceCheckHttpServlet.class);

    /**
     * Hanging out until <code>init()</code> finishes.
     */
    private ServiceCheck serviceCheck;

    /**
     * Each request runs a full login, cookie check and logout round trip against the server. A
     * true result gives 200 and false gives 503; no response body is written.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        resp.setStatus(serviceCheck.execute() ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }

    /**
     * POST delegates to GET, so both methods report the same status.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        this.doGet(req, resp);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        logger.info("Initializing CAS service check servlet from servlet parameters");

        String parameter = null;
        List<String> missingParams = new ArrayList<String>();
        ServiceCheck serviceCheck = new ServiceCheck();

        if ((parameter = config.getInitParameter(PARAM_COOKIES)) != null) {
            logger.info(new StringBuilder("Overriding default '").append(PARAM_COOKIES).append("' value with '").append(parameter)
                    .append("'").toString());

            // The split does not trim, so "CASTGC, TGC" yields "CASTGC" and " TGC". The cookie
            // match ignores case but keeps the leading space.
            serviceCheck.setCookies(parameter.split(","));
        }

        if ((parameter = config.getInitParameter(PARAM_ENABLE_SSL)) != null) {
            logger.info(new StringBuilder("Overriding default '").append(PARAM_ENABLE_SSL).append("' value with '").append(parameter)
                    .append("'").toString());

            serviceCheck.setEnableSSL(Boolean.valueOf(parameter));
        }

        if ((parameter = config.getInitParameter(PARAM_FIELDS)) != null) {
            logger.info(new StringBuilder("Overriding default '").append(PARAM_FIELDS).append("' value with '").append(parameter)
                    .append("'").toString());

            // Each name is later looked up in the login page's form fields. Its first value is
            // posted under the same name, so the split has the same no-trim rule as cookies.
            serviceCheck.setFields(parameter.split(","));
        }

        if ((parameter = config.getInitParameter(PARAM_LOGIN)) != null) {
            logger.info(new StringBuilder("Overriding default '").append(PARAM_LOGIN).append("' value with '").append(parameter)
                    .append("'").toString());

            serviceCheck.setLogin(parameter);
        }

        if ((parameter = config.getInitParameter(PARAM_LOGOUT)) != null) {
            logger.info(new StringBuilder("Overriding default '").append(PARAM_LOGOUT).append("' value with '").append(parameter)
                    .append("'").toString());

            serviceCheck.setLogout(parameter);
        }

        // An explicit hostname wins. Otherwise the machine's canonical local name is used, so the
        // check targets the host the servlet runs on.
        if ((parameter = config.getInitParameter(PARAM_HOSTNAME)) != null) {
            logger.info(new StringBuilder("Setting '").append(PARAM_HOSTNAME).append("' value with '").append(parameter).append("'")
                    .toString());

            serviceCheck.setHostname(parameter);
        } else {
            try {
                logger.info("Attempting to determine machine's canonical hostname from localhost");

                serviceCheck.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
            } catch (UnknownHostException e) {
                throw new ServletException("Unable to automatically determine hostname");
            }
        }

        if ((parameter = config.getInitParameter(PARAM_PASSWORD)) != null) {
            // Only the fact that a password was set is logged, never its value, unlike the
            // username below.
            logger.debug(new StringBuilder("Setting '").append(PARAM_PASSWORD).append("' value").toString());

            serviceCheck.setPassword(parameter);
        } else {
            missingParams.add(PARAM_PASSWORD);
        }

        if ((parameter = config.getInitParameter(PARAM_USERNAME)) != null) {
            logger.debug(new StringBuilder("Setting '").append(PARAM_USERNAME).append("' value with '").append(parameter).append("'")
                    .toString());

            serviceCheck.setUsername(parameter);
        } else {
            missingParams.add(PARAM_USERNAME);
        }

        // Both absences are gathered first, so one exception can name them together, for example
        // "[password, username]".
        if (missingParams.size() > 0) {
            throw new ServletException(new StringBuilder("Missing required initialization parameters: ")
                    .append(missingParams.toString()).toString());
        }

        // The field is assigned last, so it holds a check only after init has succeeded.
        this.serviceCheck = serviceCheck;
    }
}
