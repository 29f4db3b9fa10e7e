/*
 * Runs DNS servers on the loopback address for the tests, each on a daemon thread, until close is
 * called. Construction first makes the JVM trust both test certificates. It then binds plain UDP
 * and TCP on port 53, two TLS listeners on free ports and an HTTPS MockWebServer for DoH, and only
 * then starts the serving threads. Every path builds its reply in answer, which reads the shared
 * rcode field at reply time, so a test can change it while the servers are running.
 */
package com.sytevel.dnschanger;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

/**
 * A DNS server on 127.0.0.1 for the tests: plain DNS over UDP and TCP on port 53, DoT on tlsPort,
 * DoH at dohUrl, and DoT on otherNameTlsPort with a trusted certificate for another host. Each answers with its own address (ANSWER, DOT_ANSWER, DOH_ANSWER) and the rcode set
 * in rcode; DoH answers HTTP
 * httpStatus.
 */
class LocalDns implements Closeable {
    static final String ANSWER = "10.9.8.7";
    static final String DOT_ANSWER = "10.9.8.8";
    static final String DOH_ANSWER = "10.9.8.9";
    private static final HeldCertificate CERT = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
    private static final HandshakeCertificates SERVER = new HandshakeCertificates.Builder().heldCertificate(CERT).build();
    private static final HeldCertificate OTHER_NAME = new HeldCertificate.Builder().addSubjectAlternativeName("dns.other.test").build();

    /**
     * These fields are volatile because tests write them while the serving threads read them; an
     * rcode of 0 is NOERROR.
     */
    volatile int rcode = 0;
    volatile int httpStatus = 200;
    final int tlsPort;
    final int otherNameTlsPort;
    final String dohUrl;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final ServerSocket tls;
    private final ServerSocket otherNameTls;
    private final MockWebServer doh = new MockWebServer();

    LocalDns() throws IOException {
        // Trust must be in place before any client connects; it is set up again on every
        // construction from the same static certificates.
        trustServerCertificate();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // This binds the standard DNS port, so only one LocalDns can be open at a time; the tests
        // close each one through try-with-resources.
        udp = new DatagramSocket(53, loopback);
        tcp = new ServerSocket(53, 5, loopback);
        tls = SERVER.sslContext().getServerSocketFactory().createServerSocket(0, 5, loopback);
        tlsPort = tls.getLocalPort();
        otherNameTls = new HandshakeCertificates.Builder().heldCertificate(OTHER_NAME).build().sslContext()
                .getServerSocketFactory().createServerSocket(0, 5, loopback);
        otherNameTlsPort = otherNameTls.getLocalPort();
        // Passing false leaves MockWebServer's proxy tunnelling off; the server speaks HTTPS with
        // the shared certificate.
        doh.useHttps(SERVER.sslSocketFactory(), false);
        doh.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any status other than 200 is sent with no body, so a DoH client sees only the
                // HTTP error.
                if (httpStatus != 200) return new MockResponse().setResponseCode(httpStatus);
                try {
                    return new MockResponse().setHeader("Content-Type", "application/dns-message")
                            .setBody(new Buffer().write(answer(request.getBody().readByteArray(), DOH_ANSWER)));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        doh.start(loopback, 0);
        // The port is picked when the server starts, so the URL, path /dns-query included, is read
        // back from the server.
        dohUrl = doh.url("/dns-query").toString();
        daemon(this::serveUdp);
        daemon(() -> serveStreams(tcp, ANSWER));
        daemon(() -> serveStreams(tls, DOT_ANSWER));
        // The other-name listener answers with DOT_ANSWER like the main one, but a client that
        // rejects its certificate never reaches the answer.
        daemon(() -> serveStreams(otherNameTls, DOT_ANSWER));
    }

    /** The test trusts the servers' certificate itself, for SSLContext.getDefault() and OkHttp alike. */
    private static void trustServerCertificate() throws IOException {
        // The trust store is written under target/ and named through the javax.net.ssl system
        // properties, and the default SSLContext is also replaced, so clients reading either
        // source trust both certificates; any failure is rethrown as IOException.
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("local", CERT.certificate());
            store.setCertificateEntry("other", OTHER_NAME.certificate());
            File file = new File("target/local-dns-trust.p12");
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "local".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "local");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate())
                    .addTrustedCertificate(OTHER_NAME.certificate()).build().sslContext());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private byte[] answer(byte[] query, String address) throws IOException {
        Message q = new Message(query);
        // The reply keeps the query's ID and question and sets QR; it always carries one A record
        // with TTL 60, even when rcode signals an error.
        Message r = new Message(q.getHeader().getID());
        r.getHeader().setFlag(Flags.QR);
        r.getHeader().setRcode(rcode);
        r.addRecord(q.getQuestion(), Section.QUESTION);
        r.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER);
        return r.toWire();
    }

    private void serveUdp() {
        // The buffer is reused on every loop and only the received length is copied out; a
        // datagram longer than 512 bytes is cut short by receive.
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] a = answer(java.util.Arrays.copyOf(buf, p.getLength()), ANSWER);
                udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                // Any I/O error ends the thread, including the exception a blocked receive gets
                // when close shuts the socket.
                return;
            }
        }
    }

    /** DNS over a stream, TCP or TLS: each message behind its two-byte length. */
    private void serveStreams(ServerSocket server, String address) {
        while (!server.isClosed()) {
            // Each connection carries one query and one answer and is then closed.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] a = answer(q, address);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeShort(a.length);
                out.write(a);
                out.flush();
            } catch (IOException e) {
                // A failed exchange drops only that connection; the loop ends once close has shut
                // the listener.
                if (server.isClosed()) return;
            }
        }
    }

    static void daemon(Runnable r) {
        // Daemon threads do not keep the test JVM alive if a server thread is still blocked.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        // Closing the sockets wakes the threads blocked in receive or accept, so they exit.
        udp.close();
        tcp.close();
        tls.close();
        otherNameTls.close();
        doh.shutdown();
    }
}
