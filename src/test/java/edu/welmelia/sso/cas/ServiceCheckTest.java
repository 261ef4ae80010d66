/*
 * Runs ServiceCheck directly against a CasServerStub that is started fresh for each test on a free
 * port. check() builds a check with settings the stub accepts, and each failing case changes
 * exactly one of them. connectionsToCas reads Linux's kernel TCP tables to confirm that execute
 * leaves no connection to the stub open.
 */
package edu.welmelia.sso.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cas.CasServerStub;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the check against the CAS stand-in.
 */
public class ServiceCheckTest {
    /**
     * The CAS stand-in, on a free port.
     */
    private HttpServer cas;

    @Before
    public void startCas() throws Exception {
        this.cas = CasServerStub.start(0, "casuser", "Mellon");
    }

    @After
    public void stopCas() {
        this.cas.stop(0);
    }

    /**
     * @return a check pointed at the stand-in with good credentials
     */
    private ServiceCheck check() {
        ServiceCheck check = new ServiceCheck();
        check.setHostname(new StringBuilder("localhost:").append(this.cas.getAddress().getPort()).toString());
        check.setEnableSSL(false);
        check.setUsername("casuser");
        check.setPassword("Mellon");
        return check;
    }

    /**
     * @return the open connections to the stand-in, as Linux lists this machine's TCP sockets
     */
    private int connectionsToCas() throws Exception {
        // The /proc tables print ports as four uppercase hex digits, for example 8080 becomes
        // :1F90.
        String port = String.format(":%04X", this.cas.getAddress().getPort());
        int count = 0;
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            // The /proc files exist only on Linux, and elsewhere this read throws.
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] columns = line.trim().split("\\s+");
                // columns[2] is the remote address and columns[3] is the state, where 01 means
                // established. Only sockets whose remote end is the stub count, so the server's
                // own accepted sockets are excluded.
                if (columns[2].endsWith(port) && "01".equals(columns[3])) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void succeedsWithGoodCredentialsAndClosesItsConnection() throws Exception {
        assertTrue(check().execute());
        assertEquals("connections left open", 0, connectionsToCas());
    }

    @Test
    public void failsWhenAStepFails() {
        ServiceCheck wrongPassword = check();
        // A wrong password makes the stub return its form again without setting CASTGC.
        wrongPassword.setPassword("wrong");
        assertFalse("required cookie missing", wrongPassword.execute());

        ServiceCheck absentField = check();
        // The stub's form has no input named absent.
        absentField.setFields(new String[] { "lt", "absent" });
        assertFalse("field absent from the form", absentField.execute());

        ServiceCheck badLogout = check();
        // The stub registers no /missing context, so HttpServer answers 404.
        badLogout.setLogout("/missing");
        assertFalse("logout answers 404", badLogout.execute());
    }
}
