package com.sytevel.dnschanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import tunnel.Tunnel;

@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {
    private static final int APP_IP = 0x0A000002;
    private static final int LOOPBACK = 0x7F000001;

    @Test
    public void startedFromMainActivityAnswersDnsThroughTheTunnelUntilStopped() throws Exception {
        Activity activity = StartApp.launch();
        ((EditText) activity.findViewById(R.id.primaryDnsEdit)).setText("127.0.0.1");
        ShadowVpnService.setPrepareResult(null);
        ((Switch) activity.findViewById(R.id.vpnSwitch)).performClick();
        // The intent MainActivity sent is reused, so the service gets exactly the extras the
        // settings screen builds.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();

        try (LocalDns dns = new LocalDns()) {
            ServiceController<DnsVpnService> service = start(intent);
            Tunnel tunnel = Tunnel.last();
            // These read back what the service configured: one /32 address, a default route for
            // all IPv4, the app itself excluded so its own upstream sockets bypass the tunnel, the
            // chosen DNS server and an MTU of 1500.
            assertEquals("DNS Changer VPN (UDP)", tunnel.session);
            assertEquals(List.of("10.0.0.2/32"), tunnel.addresses);
            assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
            assertEquals(List.of(activity.getPackageName()), tunnel.disallowedApplications);
            assertEquals(List.of("127.0.0.1"), tunnel.dnsServers);
            assertEquals(1500, tunnel.mtu);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Secure DNS active (UDP)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            assertDnsAnswer(tunnel, LocalDns.ANSWER);

            // A STOP_VPN command must stop the service, end its foreground state and close the
            // tunnel; startId 2 follows the first command's 1.
            service.withIntent(new Intent(activity, DnsVpnService.class).putExtra("STOP_VPN", true)).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            assertTrue(tunnel.closed);
        }
    }

    @Test
    public void dotAndDohAnswerAndFallBackToPlainDnsWhenTheirServerIsDown() throws Exception {
        try (LocalDns dns = new LocalDns()) {
            ServiceController<DnsVpnService> dot = start(config("DOT").putExtra("DOT_PORT", dns.tlsPort));
            // DoT and DoH replies carry their own addresses from LocalDns, so a matching answer
            // proves the query took that transport and not plain UDP.
            assertDnsAnswer(Tunnel.last(), LocalDns.DOT_ANSWER);
            dot.destroy();

            ServiceController<DnsVpnService> doh = start(config("DOH").putExtra("DOH_URL", dns.dohUrl));
            assertDnsAnswer(Tunnel.last(), LocalDns.DOH_ANSWER);
            doh.destroy();

            int closedPort;
            try (ServerSocket s = new ServerSocket(0)) {
                closedPort = s.getLocalPort();
            }
            // When the secure server refuses the connection or shows a certificate for another
            // name, the answer must be LocalDns.ANSWER: the service falls back to plain DNS on
            // port 53 instead of dropping the query.
            ServiceController<DnsVpnService> dotDown = start(config("DOT").putExtra("DOT_PORT", closedPort));
            assertDnsAnswer(Tunnel.last(), LocalDns.ANSWER);
            dotDown.destroy();
            ServiceController<DnsVpnService> dotOtherName = start(config("DOT").putExtra("DOT_PORT", dns.otherNameTlsPort));
            assertDnsAnswer(Tunnel.last(), LocalDns.ANSWER);
            dotOtherName.destroy();
            ServiceController<DnsVpnService> dohDown = start(config("DOH")
                    .putExtra("DOH_URL", "https://127.0.0.1:" + closedPort + "/dns-query"));
            assertDnsAnswer(Tunnel.last(), LocalDns.ANSWER);
            dohDown.destroy();
        }
    }

    @Test
    public void queriesWrittenBackToBackEachGetTheirOwnAnswer() throws Exception {
        try (LocalDns dns = new LocalDns()) {
            ServiceController<DnsVpnService> service = start(config("UDP"));
            Tunnel tunnel = Tunnel.last();
            Map<Integer, Message> queries = new HashMap<>();
            // Twelve queries go out before any reply is read; even i asks for an A record and odd
            // i for AAAA of host(i/2), so i = 5 asks AAAA for host2.test. Each query comes from
            // its own source port, 41000 + i.
            for (int i = 0; i < 12; i++) {
                int type = i % 2 == 0 ? Type.A : Type.AAAA;
                Message query = Message.newQuery(Record.newRecord(Name.fromString("host" + i / 2 + ".test."), type, DClass.IN));
                queries.put(41000 + i, query);
                tunnel.write(packet(17, 41000 + i, 53, query.toWire()));
            }
            for (int i = 0; i < 12; i++) {
                byte[] bytes = tunnel.read(10000);
                assertNotNull("no reply to query " + i, bytes);
                // Offset 22 is the reply's UDP destination port, which is the query's source port;
                // removing it from the map makes a second reply to the same port fail the next
                // assertion.
                Message query = queries.remove(ByteBuffer.wrap(bytes).getShort(22) & 0xFFFF);
                assertNotNull("a second reply to one port", query);
                // 28 bytes skip the 20-byte IPv4 header and the 8-byte UDP header to reach the DNS
                // message.
                Message answer = new Message(Arrays.copyOfRange(bytes, 28, bytes.length));
                assertEquals(query.getHeader().getID(), answer.getHeader().getID());
                assertEquals(query.getQuestion(), answer.getQuestion());
            }
            service.destroy();
        }
    }

    @Test
    public void forwardsOtherUdpAndTcpTrafficAndBringsTheRepliesBack() throws Exception {
        byte[] hello = "hello".getBytes();
        try (DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcpEcho = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // One daemon thread serves both echo servers in turn: it echoes one UDP datagram, then
            // accepts one TCP connection and sends hello back only if the first read returned
            // exactly 5 bytes, otherwise a single zero byte.
            LocalDns.daemon(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    udpEcho.receive(p);
                    udpEcho.send(p);
                    try (Socket s = tcpEcho.accept()) {
                        s.getOutputStream().write(s.getInputStream().read(new byte[100]) == 5 ? hello : new byte[1]);
                        // Reading until end of stream keeps the socket open until the forwarded
                        // connection closes, so the FIN exchange below happens while the server is
                        // still connected.
                        while (s.getInputStream().read() != -1) { }
                    }
                } catch (IOException ignored) {
                }
            });
            ServiceController<DnsVpnService> service = start(config("UDP"));
            Tunnel tunnel = Tunnel.last();

            tunnel.write(packet(17, 40001, udpEcho.getLocalPort(), hello));
            ByteBuffer udpReply = reply(tunnel, 17, udpEcho.getLocalPort(), 40001);
            assertArrayEquals(hello, Arrays.copyOfRange(udpReply.array(), 28, udpReply.limit()));

            int port = tcpEcho.getLocalPort();
            // SYN (flags 0x02) with sequence number 100; the SYN-ACK (0x12) must acknowledge 101,
            // and the service's initial sequence number plus one becomes seq, the number its first
            // data byte must carry.
            tunnel.write(packet(6, 40002, port, 100, 0x02, new byte[0]));
            ByteBuffer synAck = tcpReplies(tunnel, port, 1).get(0x12);
            assertEquals(101, synAck.getInt(28));
            int seq = synAck.getInt(24) + 1;
            // An ACK (0x10) completes the handshake, then PSH-ACK (0x18) sends the 5 bytes of
            // hello at 101; the service must acknowledge 106 and return the echo at seq, also
            // acknowledging 106.
            tunnel.write(packet(6, 40002, port, 101, 0x10, new byte[0]));
            tunnel.write(packet(6, 40002, port, 101, 0x18, hello));
            Map<Integer, ByteBuffer> replies = tcpReplies(tunnel, port, 2);
            assertEquals(106, replies.get(0x10).getInt(28));
            ByteBuffer data = replies.get(0x18);
            assertEquals(seq, data.getInt(24));
            assertEquals(106, data.getInt(28));
            // TCP payload starts at 40, after 20 bytes of IPv4 header and 20 of TCP header, which
            // tcpReplies has checked through the data-offset byte.
            assertArrayEquals(hello, Arrays.copyOfRange(data.array(), 40, data.limit()));
            // FIN-ACK (0x11) at 106 uses up one sequence number, so the ACK must be 107, and the
            // service's own FIN follows its 5 echoed bytes, at seq + 5.
            tunnel.write(packet(6, 40002, port, 106, 0x11, new byte[0]));
            replies = tcpReplies(tunnel, port, 2);
            assertEquals(107, replies.get(0x10).getInt(28));
            assertEquals(seq + 5, replies.get(0x11).getInt(24));
            service.destroy();
        }
    }

    @Test
    public void nullIntentOrRevokedVpnStopsTheService() {
        // A null intent, as when the system restarts the service, must make it stop itself;
        // onRevoke on a running service must do the same.
        DnsVpnService restarted = Robolectric.buildService(DnsVpnService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        ServiceController<DnsVpnService> revoked = start(config("TCP"));
        revoked.get().onRevoke();
        assertTrue(shadowOf(revoked.get()).isStoppedBySelf());
        revoked.destroy();
    }

    private static Intent config(String protocol) {
        return new Intent().putExtra("PRIMARY_DNS", "127.0.0.1").putExtra("DNS_PROTOCOL", protocol);
    }

    private static ServiceController<DnsVpnService> start(Intent intent) {
        return Robolectric.buildService(DnsVpnService.class, intent).create().startCommand(0, 1);
    }

    /**
     * In the UDP form the sequence number and flags are unused, so zero is passed for both.
     */
    private static byte[] packet(int protocol, int srcPort, int dstPort, byte[] payload) {
        return packet(protocol, srcPort, dstPort, 0, 0, payload);
    }

    /** An app's IPv4 packet from 10.0.0.2 to 127.0.0.1, UDP (17) or TCP (6) with its sequence number and flags. */
    private static byte[] packet(int protocol, int srcPort, int dstPort, int seq, int flags, byte[] payload) {
        // The buffer is sized to the whole packet, so its capacity doubles as the IPv4 total
        // length: 20 + 8 + payload for UDP, 20 + 20 + payload for TCP.
        ByteBuffer b = ByteBuffer.allocate(20 + (protocol == 17 ? 8 : 20) + payload.length);
        // Version 4 with a five-word header, zero identification and fragment fields, TTL 64, and
        // a header checksum left at zero.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).putInt(APP_IP).putInt(LOOPBACK)
                .putShort((short) srcPort).putShort((short) dstPort);
        if (protocol == 17) {
            b.putShort((short) (8 + payload.length)).putShort((short) 0);
        } else {
            // Acknowledgement number zero, data offset of five words (0x50), the given flags,
            // window 65535, and zero checksum and urgent pointer.
            b.putInt(seq).putInt(0).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0);
        }
        return b.put(payload).array();
    }

    /** Reads the service's next packet: IPv4 from 127.0.0.1:srcPort back to 10.0.0.2:dstPort, header checksum valid. */
    private static ByteBuffer reply(Tunnel tunnel, int protocol, int srcPort, int dstPort) throws IOException {
        byte[] bytes = tunnel.read(10000);
        assertNotNull("no packet came back through the tunnel", bytes);
        ByteBuffer r = ByteBuffer.wrap(bytes);
        assertEquals(0x45, r.get(0));
        assertEquals(bytes.length, r.getShort(2) & 0xFFFF);
        assertEquals(protocol, r.get(9));
        assertEquals(LOOPBACK, r.getInt(12));
        assertEquals(APP_IP, r.getInt(16));
        assertEquals(srcPort, r.getShort(20) & 0xFFFF);
        assertEquals(dstPort, r.getShort(22) & 0xFFFF);
        // Summing all ten 16-bit header words, the checksum field included, and folding the
        // carries gives 0xFFFF exactly when the header checksum is correct.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += r.getShort(i) & 0xFFFF;
        while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals("IPv4 header checksum", 0xFFFF, sum);
        return r;
    }

    /** Reads count TCP packets back to 10.0.0.2:40002, each with a 20-byte header and a valid checksum, keyed by flags. */
    private static Map<Integer, ByteBuffer> tcpReplies(Tunnel tunnel, int srcPort, int count) throws IOException {
        Map<Integer, ByteBuffer> replies = new HashMap<>();
        for (int i = 0; i < count; i++) {
            ByteBuffer r = reply(tunnel, 6, srcPort, 40002);
            assertEquals(0x50, r.get(32));
            // The sum starts with the pseudo-header's protocol 6 and TCP length (total length
            // minus the 20-byte IP header), and the loop from offset 12 also adds the source and
            // destination addresses; a final odd byte counts as the high half of a word. For a
            // 45-byte reply with 5 bytes of data, the sum starts at 6 + 25 = 31 and adds byte 44
            // shifted left by 8.
            int sum = 6 + r.limit() - 20;
            for (int j = 12; j < r.limit(); j += 2) sum += j + 1 < r.limit() ? r.getShort(j) & 0xFFFF : (r.get(j) & 0xFF) << 8;
            while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
            assertEquals("TCP checksum", 0xFFFF, sum);
            // Replies are keyed by their flags byte, so if two packets with the same flags are
            // read, only the later one is kept.
            replies.put(r.get(33) & 0xFF, r);
        }
        return replies;
    }

    private static void assertDnsAnswer(Tunnel tunnel, String address) throws IOException {
        Message query = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN));
        tunnel.write(packet(17, 40000, 53, query.toWire()));
        ByteBuffer r = reply(tunnel, 17, 53, 40000);
        // Offset 24 is the UDP length field, which must equal the packet length minus the 20-byte
        // IPv4 header.
        assertEquals(r.limit() - 20, r.getShort(24) & 0xFFFF);
        Message answer = new Message(Arrays.copyOfRange(r.array(), 28, r.limit()));
        assertEquals(query.getHeader().getID(), answer.getHeader().getID());
        // The first answer record's address tells which upstream answered.
        assertEquals(address, answer.getSection(Section.ANSWER).get(0).rdataToString());
    }
}
