/*
 * Exercises DnsTester's static probes and validators against a LocalDns server on 127.0.0.1. Each
 * probe reports through a callback, and run turns that into a blocking result so the tests can
 * assert on success and error text in sequence. Server-side failures are switched on between
 * probes by writing LocalDns's rcode and httpStatus fields.
 */
package com.sytevel.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Rcode;

@RunWith(RobolectricTestRunner.class)
public class DnsTesterTest {
    /** What a test reported: success, and the error (null on success). */
    private static String[] run(Consumer<DnsTester.DnsTestCallback> test) throws Exception {
        CompletableFuture<String[]> result = new CompletableFuture<>();
        test.accept((success, time, error) -> {
            assertTrue(time >= 0);
            result.complete(new String[] {String.valueOf(success), error});
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void traditionalDnsOverUdpAndTcpSucceedsOnlyOnNoError() throws Exception {
        try (LocalDns dns = new LocalDns()) {
            for (boolean tcp : new boolean[] {false, true}) {
                String[] ok = run(cb -> DnsTester.testTraditionalDns("127.0.0.1", tcp, cb));
                assertEquals("true", ok[0]);
                assertNull(ok[1]);
            }
            // A SERVFAIL reply is still well formed, so this failure comes from the probe reading
            // the rcode, not from a transport error.
            dns.rcode = Rcode.SERVFAIL;
            String[] failed = run(cb -> DnsTester.testTraditionalDns("127.0.0.1", false, cb));
            assertEquals("false", failed[0]);
            assertEquals("DNS query failed", failed[1]);
        }
    }

    @Test
    public void dotAndDohSucceedAndReportTheirFailures() throws Exception {
        try (LocalDns dns = new LocalDns()) {
            assertEquals("true", run(cb -> DnsTester.testDoT("127.0.0.1", dns.tlsPort, cb))[0]);
            assertEquals("true", run(cb -> DnsTester.testDoH(dns.dohUrl, cb))[0]);

            // Binding port 0 and then closing the socket yields a port that was just free, so a
            // DoT connection there is expected to be refused.
            int closedPort;
            try (ServerSocket s = new ServerSocket(0)) {
                closedPort = s.getLocalPort();
            }
            String[] refused = run(cb -> DnsTester.testDoT("127.0.0.1", closedPort, cb));
            assertEquals("false", refused[0]);
            assertTrue(refused[1], refused[1].startsWith("DoT connection failed: "));
            String[] otherName = run(cb -> DnsTester.testDoT("127.0.0.1", dns.otherNameTlsPort, cb));
            assertTrue(otherName[1], otherName[1].startsWith("DoT connection failed: "));

            dns.rcode = Rcode.NXDOMAIN;
            assertEquals("DoT query failed", run(cb -> DnsTester.testDoT("127.0.0.1", dns.tlsPort, cb))[1]);
            assertEquals("DoH query failed", run(cb -> DnsTester.testDoH(dns.dohUrl, cb))[1]);
            dns.httpStatus = 500;
            assertEquals("DoH HTTP error: 500", run(cb -> DnsTester.testDoH(dns.dohUrl, cb))[1]);
        }
    }

    @Test
    public void validators() {
        assertTrue(DnsTester.isValidDnsServer("127.0.0.1"));
        assertFalse(DnsTester.isValidDnsServer(" "));
        assertFalse(DnsTester.isValidDnsServer(null));
        assertTrue(DnsTester.isValidDoHUrl("https://127.0.0.1/dns-query"));
        assertFalse(DnsTester.isValidDoHUrl("http://127.0.0.1/dns-query"));
        assertFalse(DnsTester.isValidDoHUrl("not a url"));
        assertTrue(DnsTester.isValidPort("853"));
        // Together with 853 and 65536, these bound the accepted ports to 1 through 65535;
        // non-numeric text is rejected rather than thrown.
        assertFalse(DnsTester.isValidPort("0"));
        assertFalse(DnsTester.isValidPort("65536"));
        assertFalse(DnsTester.isValidPort("port"));
    }
}
