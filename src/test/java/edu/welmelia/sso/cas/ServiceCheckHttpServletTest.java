/*
 * Tests ServiceCheckHttpServlet by initializing it through a mocked ServletConfig whose
 * getInitParameter reads the params map, which each test edits before calling servlet(). A
 * CasServerStub is started on a free port before each test and stopped after it, and it supplies
 * the hostname parameter. The tests check the status the servlet sets on mocked responses for GET
 * and POST and for a cookie that never arrives, and they check the init error when credentials are
 * absent.
 */
package edu.welmelia.sso.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cas.CasServerStub;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the servlet, configured by its init parameters, against the CAS stand-in.
 */
public class ServiceCheckHttpServletTest {
    /**
     * The CAS stand-in, on a free port.
     */
    private HttpServer cas;

    /**
     * The servlet's init parameters.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    @Before
    public void startCas() throws Exception {
        this.cas = CasServerStub.start(0, "casuser", "Mellon");
        // Port 0 asks the system for a free port, so the hostname is built from the port actually
        // bound, for example localhost:54321.
        this.params.put("hostname", new StringBuilder("localhost:").append(this.cas.getAddress().getPort()).toString());
        // The stub is a plain HttpServer with no TLS.
        this.params.put("enableSSL", "false");
        // These must match the credentials given to start above, or the stub answers its form
        // again without a cookie.
        this.params.put("username", "casuser");
        this.params.put("password", "Mellon");
    }

    @After
    public void stopCas() {
        // A delay of 0 stops the server at once and frees its port for the next test.
        this.cas.stop(0);
    }

    /**
     * @return a servlet initialized from the init parameters
     */
    private ServiceCheckHttpServlet servlet() throws ServletException {
        ServletConfig config = mock(ServletConfig.class);
        // The answer looks up the map at call time, so edits made before servlet() are seen, and a
        // removed key yields null.
        when(config.getInitParameter(anyString())).thenAnswer(call -> this.params.get(call.getArgument(0)));
        ServiceCheckHttpServlet servlet = new ServiceCheckHttpServlet();
        // init reads the parameters here, so a missing one fails now and not on the first request.
        servlet.init(config);
        return servlet;
    }

    @Test
    public void getAndPostAnswerOk() throws Exception {
        ServiceCheckHttpServlet servlet = servlet();
        HttpServletResponse getResponse = mock(HttpServletResponse.class);
        HttpServletResponse postResponse = mock(HttpServletResponse.class);

        // A null request works only while doGet and doPost never read the request.
        servlet.doGet(null, getResponse);
        servlet.doPost(null, postResponse);

        verify(getResponse).setStatus(HttpServletResponse.SC_OK);
        verify(postResponse).setStatus(HttpServletResponse.SC_OK);
    }

    @Test
    public void answersUnavailableWhenARequiredCookieIsMissing() throws Exception {
        // The stub sets only CASTGC, so NEVERSET is never present and the check must fail.
        this.params.put("cookies", "CASTGC,NEVERSET");
        HttpServletResponse response = mock(HttpServletResponse.class);

        servlet().doGet(null, response);

        verify(response).setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }

    @Test
    public void initNamesEveryMissingCredential() {
        this.params.remove("username");
        this.params.remove("password");
        try {
            servlet();
            fail("init without credentials");
        } catch (ServletException e) {
            // Both missing names appear together in sorted order, not just the first one found.
            assertEquals("Missing required initialization parameters: [password, username]", e.getMessage());
        }
    }
}
