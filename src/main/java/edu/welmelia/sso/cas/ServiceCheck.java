package edu.welmelia.sso.cas;

import au.id.jericho.lib.html.FormField;
import au.id.jericho.lib.html.FormFields;
import au.id.jericho.lib.html.Source;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * A CAS as a Service Check.
 */
public class ServiceCheck {
    /**
     * Static logging object.
     */
    private static final Logger logger = Logger.getLogger(ServiceCheckHttpServlet.class);

    /**
     * Required cookies to exist after upon login.
     */
    private String[] cookies = { "CASTGC" };

    /**
     * Enable SSL.
     */
    private boolean enableSSL = true;

    /**
     * The fields to be pulled off form when filling out the login form.
     */
    private String[] fields = { "lt", "_eventId" };

    /**
     * The hostname/domain to use during all requests.
     */
    private String hostname;

    /**
     * The login url.
     */
    private String login = "/login";

    /**
     * The logout url.
     */
    private String logout = "/logout";

    /**
     * The password to use upon login.
     */
    private String password;

    /**
     * The username to use upon login.
     */
    private String username;

    /**
     * Runs one login/logout round trip against CAS and reports true only if the POST login leaves
     * every name in cookies in the client state and the logout GET answers 200. Any exception,
     * including a thrown check failure, is logged and turned into false, so callers never see an
     * exception.
     */
    public boolean execute() {
        GetMethod getLogout = null;
        GetMethod getLogin = null;
        PostMethod postLogin = null;
        String prefix = this.enableSSL ? "https://" : "http://";
        String context = new StringBuilder(prefix).append(this.hostname).toString();
        HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));

        // Set before the first request so all three requests share the same cookie handling.
        httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

        try {
            // The GET must come first, because the POST reuses values from the form it returns,
            // and this same client keeps the session cookies between the requests.
            getLogin = new GetMethod(new StringBuilder(context).append(login).toString());
            httpClient.executeMethod(getLogin);

            // Match fields in order to build username/password assertion.
            Source loginResponse = new Source(getLogin.getResponseBodyAsStream());
            FormFields loginParams = loginResponse.findFormFields();
            postLogin = new PostMethod(new StringBuilder(context).append(login).toString());
            postLogin.addParameter("username", username);
            postLogin.addParameter("password", password);

            // Only the first value of each named field is copied. A name absent from the form
            // raises an exception that ends the check as failed.
            for (String field : this.fields) {
                FormField formField = loginParams.get(field);
                postLogin.addParameter(field, (String) formField.getValues().get(0));
            }

            httpClient.executeMethod(postLogin);

            // Check for all required cookies.
            logger.debug("Checking for required cookies");
            List<String> notfound = new ArrayList<String>();

            for (String cookieName : this.cookies) {
                boolean found = false;

                // Names match case-insensitively, and a cookie counts if the client has it from
                // any of the requests so far.
                for (Cookie cookie : httpClient.getState().getCookies()) {
                    if (cookie.getName().equalsIgnoreCase(cookieName)) {
                        logger.debug(new StringBuilder("Required cookie '").append(cookieName).append("' found").toString());

                        found = true;

                        break;
                    }
                }

                if (!found) {
                    logger.warn(new StringBuilder("Unable to find required cookie '").append(cookieName).append("'").toString());

                    notfound.add(cookieName);
                }
            }

            // All missing names are collected before failing, so one log line lists every absent
            // cookie.
            if (notfound.size() > 0) {
                throw new RuntimeException(new StringBuilder("Unable to locate cookies upon login: ").append(notfound.toString())
                        .toString());
            }

            // Attempt to logout as well.
            getLogout = new GetMethod(new StringBuilder(context).append(logout).toString());

            // Logout only runs once the cookie check has passed, and any status other than 200
            // fails the check.
            if (httpClient.executeMethod(getLogout) != HttpStatus.SC_OK) {
                throw new RuntimeException("Unable to sign off of CAS");
            }

            logger.info("CAS service check succeeded to login, logout, and find required cookies");

            return true;
        } catch (Exception e) {
            logger.error("CAS service check failed to login, logout, and find required cookies", e);

            return false;
        } finally {
            // Only the methods actually created are released, since a failure can stop before the
            // later ones are built.
            if (getLogin != null) {
                getLogin.releaseConnection();
            }

            if (postLogin != null) {
                postLogin.releaseConnection();
            }

            if (getLogout != null) {
                getLogout.releaseConnection();
            }
        }
    }

    /**
     * @return the cookies
     */
    public String[] getCookies() {
        return this.cookies;
    }

    /**
     * @return the enableSSL
     */
    public boolean getEnableSSL() {
        return this.enableSSL;
    }

    /**
     * @return the fields
     */
    public String[] getFields() {
        return this.fields;
    }

    /**
     * @return the hostname
     */
    public String getHostname() {
        return this.hostname;
    }

    /**
     * @return the login
     */
    public String getLogin() {
        return this.login;
    }

    /**
     * @return the logout
     */
    public String getLogout() {
        return this.logout;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @param cookies the cookies to set
     */
    public void setCookies(String[] cookies) {
        this.cookies = cookies;
    }

    /**
     * @param enableSSL the enableSSL to set
     */
    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    /**
     * @param fields the fields to set
     */
    public void setFields(String[] fields) {
        this.fields = fields;
    }

    /**
     * @param hostname the hostname to set
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @param logout the logout to set
     */
    public void setLogout(String logout) {
        this.logout = logout;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
