/*
 * Runs an Android VPN that takes all IPv4 traffic into a tun interface, answers every UDP query to
 * port 53 itself and relays other UDP and TCP flows through ordinary sockets. onStartCommand reads
 * the configuration, initializeDnsResolver builds the thread pool and resolver, and startVpn
 * establishes the interface and starts vpnLoop. vpnLoop copies each packet read and hands it to
 * processPacket on the pool, which dispatches to DNS resolution, UDP forwarding or a small TCP
 * endpoint. Open flows live in socketMap, keyed by addresses and ports, and their listener tasks
 * write replies back into the same tun output stream. initializeDnsResolver must run before
 * startVpn, and stopVpn tears down threads, sockets, the HTTP client and the interface in turn.
 */
package com.sytevel.dnschanger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xbill.DNS.Message;

/**
 * The fields below are shared between the start-command thread, the loop thread and pool tasks.
 */
public class DnsVpnService extends VpnService {

    private static final String TAG = "DnsVpnService";
    /**
     * The tunnel's own address, as a single /32 host.
     */
    private static final String VPN_ADDRESS = "10.0.0.2";
    /**
     * With prefix length 0 this route covers the whole IPv4 space.
     */
    private static final String VPN_ROUTE = "0.0.0.0";
    /**
     * Also sizes the read buffers in vpnLoop and both listener loops.
     */
    private static final int VPN_MTU = 1500;

    private ParcelFileDescriptor vpnInterface;
    /**
     * Read by the loop thread and every listener task; clearing it makes those loops end.
     */
    private volatile boolean vpnRunning = false;
    private Thread vpnThread;
    /**
     * Replaced on every start command by initializeDnsResolver.
     */
    private ExecutorService executor;

    /**
     * Used as the plain resolver's server, as the DoT host and as an advertised system DNS server.
     */
    private String primaryDnsServer;
    private String secondaryDnsServer;

    // DNS Protocol configuration
    public enum DnsProtocol {
        /**
         * Matched against the DNS_PROTOCOL extra after upper-casing, so "dot" selects DOT.
         */
        UDP, TCP, DOT, DOH
    }

    /**
     * Keeps its earlier value when a start command has no DNS_PROTOCOL extra.
     */
    private DnsProtocol dnsProtocol = DnsProtocol.UDP;
    private String dohUrl;
    private int dotPort = 853;

    // DNS resolver and HTTP client
    private org.xbill.DNS.Resolver dnsResolver;
    /**
     * Built only in DOH mode; it stays null for the other protocols until one DOH start.
     */
    private OkHttpClient httpClient;

    // Map to track TCP/UDP connections
    private final Map<SocketKey, SocketInfo> socketMap = new ConcurrentHashMap<>();

    private static final String CHANNEL_ID = "DnsVpnChannel";

    /**
     * Each start command may change servers and protocol; handleDnsQuery reads dnsProtocol per
     * query, so a new protocol applies to the running tunnel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system recreates the sticky service after its process died;
        // with no configuration the service stops.
        if (intent == null) {
            Log.i(TAG, "Service restarted with null intent; stopping...");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A stop request does not read any of the DNS extras.
        if (intent.getBooleanExtra("STOP_VPN", false)) {
            stopVpn();
            return START_NOT_STICKY;
        }

        // Get DNS configuration from intent
        primaryDnsServer = intent.getStringExtra("PRIMARY_DNS");
        secondaryDnsServer = intent.getStringExtra("SECONDARY_DNS");
        String protocolStr = intent.getStringExtra("DNS_PROTOCOL");
        dohUrl = intent.getStringExtra("DOH_URL");
        // Missing extra gives 853, the usual DNS-over-TLS port.
        dotPort = intent.getIntExtra("DOT_PORT", 853);

        // Parse DNS protocol
        if (protocolStr != null) {
            try {
                // An unknown name throws IllegalArgumentException and falls back to UDP.
                dnsProtocol = DnsProtocol.valueOf(protocolStr.toUpperCase());
            } catch (Exception e) {
                dnsProtocol = DnsProtocol.UDP;
            }
        }

        // Ensure primary DNS is not null or empty
        if (primaryDnsServer == null || primaryDnsServer.isEmpty()) {
            // Set default based on protocol
            if (dnsProtocol == DnsProtocol.DOH) {
                // In DOH mode a missing primary server also replaces any DOH_URL from the intent
                // with the fixed endpoint.
                primaryDnsServer = "1.1.1.1"; // Cloudflare
                dohUrl = "https://cloudflare-dns.com/dns-query";
            } else {
                primaryDnsServer = "1.1.1.1"; // Cloudflare
            }
        }

        // Must precede startVpn: vpnLoop submits to the executor as soon as its thread starts.
        initializeDnsResolver();
        // If the interface already exists startVpn returns at once, so the session name,
        // advertised DNS servers and notification text keep their first values.
        startVpn(primaryDnsServer, secondaryDnsServer);
        vpnRunning = true;
        // Sticky, so the system may recreate the service with a null intent, handled at the top.
        return START_STICKY;
    }
    private void initializeDnsResolver() {
    // A later start command replaces the pool; the old one ends once its running tasks are done.
    if (executor != null) executor.shutdown();
    // A cached pool grows one thread per concurrent task; each UDP and TCP listener holds a thread
    // for its flow's whole life.
    executor = Executors.newCachedThreadPool();
    try {
        switch (dnsProtocol) {
            // resolveWithDoT opens its own socket per query; DoT and DoH keep this plain resolver
            // for their fallback.
            case UDP, DOT -> dnsResolver = new org.xbill.DNS.SimpleResolver(primaryDnsServer);
            case TCP -> {
                org.xbill.DNS.SimpleResolver tcpResolver = new org.xbill.DNS.SimpleResolver(primaryDnsServer);
                // setTCP makes every query from this resolver go over a TCP connection.
                tcpResolver.setTCP(true);
                dnsResolver = tcpResolver;
            }
            case DOH -> {
                // The DoH client must exist before the first query reaches resolveWithDoH.
                initializeHttpClient();
                dnsResolver = new org.xbill.DNS.SimpleResolver(primaryDnsServer);
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "Error initializing DNS resolver", e);
        try {
            dnsResolver = new org.xbill.DNS.SimpleResolver("1.1.1.1");
        } catch (Exception ex) {
            Log.e(TAG, "Fallback resolver creation failed", ex);
        }
    }
}

    /**
     * Timeouts bound each DoH call: up to 5 s to connect, 10 s per read or write.
     */
    private void initializeHttpClient() {
        var builder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        // Prefer HTTP/2, fall back to HTTP/1.1
        builder.protocols(Arrays.asList(
                Protocol.HTTP_2,
                Protocol.HTTP_1_1
        ));

        httpClient = builder.build();
    }
    /**
     * Builds the interface only once; a later call while vpnInterface is set only logs.
     */
    private void startVpn(String primaryDns, String secondaryDns) {
        try {
            if (vpnInterface != null) {
                Log.i(TAG, "VPN already running");
                return;
            }

            var builder = new Builder();
            // The session name appears in the system VPN UI and includes the protocol.
            builder.setSession("DNS Changer VPN (" + dnsProtocol.name() + ")")
                    .addAddress(VPN_ADDRESS, 32)
                    .addRoute(VPN_ROUTE, 0)
                    .setMtu(VPN_MTU);
            // The route takes all IPv4 traffic; the service's own sockets stay outside the tunnel.
            builder.addDisallowedApplication(getPackageName());

            // The system offers these servers to apps; queries sent to them enter the tunnel and
            // reach handleDnsQuery.
            if (primaryDns != null && !primaryDns.isEmpty()) {
                builder.addDnsServer(primaryDns);
            }
            if (secondaryDns != null && !secondaryDns.isEmpty()) {
                builder.addDnsServer(secondaryDns);
            }

            // Lets the system VPN settings screen open MainActivity.
            var configIntent = new Intent(this, MainActivity.class);
            var pendingIntent = PendingIntent.getActivity(
                    this, 0, configIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setConfigureIntent(pendingIntent);

            // establish returns null when the app is not prepared for VPN use, and then nothing
            // else starts.
            vpnInterface = builder.establish();
            if (vpnInterface != null) {
                createNotificationChannel();
                // Foreground notification id 1 keeps the service running while the tunnel is up.
                startForeground(1, createNotification());
                Log.i(TAG, "VPN started with DNS protocol " + dnsProtocol.name());
                vpnRunning = true;
                // A daemon thread: a read blocked on the closed interface must not keep the process alive.
                vpnThread = new Thread(this::vpnLoop, "DnsVpnLoop");
                vpnThread.setDaemon(true);
                vpnThread.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting VPN", e);
        }
    }
    /**
     * Reads one IP packet per read call from the tun descriptor; an exception ends the loop and is
     * logged only while vpnRunning is still true, as it is not after stopVpn.
     */
    private void vpnLoop() {
        try (FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor())) {

            var buffer = ByteBuffer.allocate(VPN_MTU);

            while (vpnRunning) {
                buffer.clear();
                // Blocks until the system delivers a packet routed into the tunnel.
                int length = in.read(buffer.array());
                if (length > 0) {
                    // Each packet gets its own copy: the next read reuses the buffer while the pool
                    // still handles this one.
                    var packet = ByteBuffer.wrap(Arrays.copyOf(buffer.array(), length));
                    // Every task shares the one output stream over the tun descriptor.
                    executor.submit(() -> processPacket(packet, out));
                }
            }
        } catch (Exception e) {
            if (vpnRunning) Log.e(TAG, "VPN loop error", e);
        }
    }
    /**
     * Parses only the IPv4 header fields needed to dispatch. Example: first byte 0x45 gives
     * version 4 and header length 5 words, 20 bytes.
     */
    private void processPacket(ByteBuffer packet, FileOutputStream out) {
        try {
            // Fewer than 20 bytes cannot hold an IPv4 header; the packet is dropped.
            if (packet.remaining() < 20) return;

            // Parse IP header
            int versionAndHeaderLength = packet.get(0);
            // The byte is sign-extended, but masking after the shift still leaves only the high
            // nibble.
            int version = (versionAndHeaderLength >> 4) & 0xF;
            if (version != 4) return; // Only IPv4 supported

            // Byte 9 is the IP protocol: 17 is UDP, 6 is TCP; all others, such as ICMP, are
            // dropped.
            int protocol = packet.get(9) & 0xFF;
            // Header length in 32-bit words times 4: 5 gives 20 bytes, at most 15 gives 60.
            int ipHeaderLength = (packet.get(0) & 0x0F) * 4;

            if (packet.remaining() < ipHeaderLength) return;

            if (protocol == 17) { // UDP
                // The UDP destination port sits 2 bytes into the UDP header.
                int dstPort = packet.getShort(ipHeaderLength + 2) & 0xFFFF;

                // Any UDP query to port 53 is answered here, whichever server address the app sent
                // it to.
                if (dstPort == 53) {
                    // DNS query
                    handleDnsQuery(packet, ipHeaderLength, out);
                } else {
                    // General UDP forwarding
                    handleUdpForwarding(packet, out);
                }
            } else if (protocol == 6) { // TCP
                handleTcpForwarding(packet, out);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error processing packet", e);
        }
    }
    /**
     * The DNS payload runs from after the 8-byte UDP header to the end of the packet. Example:
     * 20-byte IP header, packet limit 68 gives offset 28 and a 40-byte query.
     */
    private void handleDnsQuery(ByteBuffer packet, int ipHeaderLength, FileOutputStream out) {
        try {
            int dnsPayloadOffset = ipHeaderLength + 8; // UDP header is 8 bytes

            int dnsLength = packet.limit() - dnsPayloadOffset;

            if (dnsLength <= 0) return;

            byte[] dnsData = new byte[dnsLength];
            packet.position(dnsPayloadOffset);
            packet.get(dnsData);

            // A malformed query throws while parsing and the packet is dropped with a log entry.
            Message query = new Message(dnsData);
            Message response = null;

            // The protocol is read per query, so a later start command switches resolution for
            // packets that follow.
            switch (dnsProtocol) {
                case UDP, TCP -> response = resolveWithTraditionalDns(query);
                case DOT -> response = resolveWithDoT(query);
                case DOH -> response = resolveWithDoH(query);
            }

            // With no response nothing is written back, and the app's query gets no answer.
            if (response != null) {
                sendDnsResponse(response, packet, out);
            }

        } catch (Exception e) {
            Log.e(TAG, "DNS query handling error", e);
        }
    }
    /**
     * Also the fallback for DoT and DoH; returns null when no resolver exists or sending fails.
     */
    private Message resolveWithTraditionalDns(Message query) {
        try {
            if (dnsResolver != null) {
                return dnsResolver.send(query);
            }
        } catch (Exception e) {
            Log.e(TAG, "Traditional DNS resolution error", e);
        }
        return null;
    }

    /**
     * Opens a fresh TLS connection to the primary server on dotPort for each query and frames the
     * message with a 2-byte length prefix.
     */
    private Message resolveWithDoT(Message query) {
        SSLSocket sslSocket = null;
        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLSocketFactory factory = sslContext.getSocketFactory();
            sslSocket = (SSLSocket) factory.createSocket(primaryDnsServer, dotPort);

            // These settings take effect because the handshake starts only with the first write
            // below.
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
            // The server's certificate must name the server, as for HTTPS.
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);

            // Send DNS query over TLS
            DataOutputStream dos = new DataOutputStream(sslSocket.getOutputStream());
            byte[] queryWire = query.toWire();
            // Big-endian length prefix: a 40-byte query is preceded by 0x00 0x28.
            dos.writeShort(queryWire.length);
            dos.write(queryWire);
            dos.flush();

            // Read response
            DataInputStream dis = new DataInputStream(sslSocket.getInputStream());
            // The prefix is read as 0..65535; readFully throws if the stream ends early, which
            // leads to the fallback.
            int responseLength = dis.readUnsignedShort();
            byte[] responseWire = new byte[responseLength];
            dis.readFully(responseWire);

            sslSocket.close();
            return new Message(responseWire);

        } catch (Exception e) {
            // Any failure (connect, handshake, short read) falls back to dnsResolver, plain DNS to
            // the primary server.
            Log.e(TAG, "DoT resolution error", e);
            if (sslSocket != null) try { sslSocket.close(); } catch (Exception ignored) {}
            // Fallback to traditional DNS
            return resolveWithTraditionalDns(query);
        }
    }

    /**
     * POSTs the query in wire format to the DoH endpoint and parses the binary body as the answer.
     * Only an exception reaches the plain-DNS fallback; an HTTP error status returns null.
     */
    private Message resolveWithDoH(Message query) {
        try {
            byte[] queryWire = query.toWire();

            RequestBody body = RequestBody.create(queryWire,
                    MediaType.get("application/dns-message"));

            Request request = new Request.Builder()
                    .url(dohUrl != null ? dohUrl : "https://cloudflare-dns.com/dns-query")
                    .post(body)
                    .addHeader("Accept", "application/dns-message")
                    .addHeader("Content-Type", "application/dns-message")
                    .build();

            // try-with-resources closes the response and returns its connection to the client's
            // pool.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] responseBytes = response.body().bytes();
                    return new Message(responseBytes);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "DoH resolution error", e);
            // Fallback to traditional DNS
            return resolveWithTraditionalDns(query);
        }
        return null;
    }
    /**
     * Builds the reply by mirroring the query packet: copy its IP header, swap addresses, fix
     * length and checksum, swap ports, append the answer. Example: 20-byte header and 100-byte
     * answer give total 128 and UDP length 108.
     */
    private void sendDnsResponse(Message response, ByteBuffer originalPacket, FileOutputStream out) {
        try {
            byte[] responseData = response.toWire();

            // Create IP+UDP response packet
            int ipHeaderLength = (originalPacket.get(0) & 0x0F) * 4;
            int udpHeaderLength = 8;
            int totalLength = ipHeaderLength + udpHeaderLength + responseData.length;

            ByteBuffer responsePacket = ByteBuffer.allocate(totalLength);

            // Copy IP header and swap source/destination
            for (int i = 0; i < ipHeaderLength; i++) {
                // Absolute get calls, so the position left by handleDnsQuery does not matter; any
                // IP options are copied too.
                responsePacket.put(originalPacket.get(i));
            }

            // Swap IP addresses
            int srcIp = responsePacket.getInt(12);
            int dstIp = responsePacket.getInt(16);
            // Swapping makes the reply come from the server the app queried, back to the app.
            responsePacket.putInt(12, dstIp);
            responsePacket.putInt(16, srcIp);

            // Update total length in IP header
            responsePacket.putShort(2, (short) totalLength);

            // Calculate and set IP checksum
            responsePacket.putShort(10, (short) 0); // Clear checksum
            // The checksum field was zeroed above so its old value does not enter the sum; only
            // the IP header is covered.
            int checksum = calculateChecksum(responsePacket.array(), 0, ipHeaderLength);
            responsePacket.putShort(10, (short) checksum);

            // Copy UDP header and swap ports
            int srcPort = originalPacket.getShort(ipHeaderLength) & 0xFFFF;
            int dstPort = originalPacket.getShort(ipHeaderLength + 2) & 0xFFFF;

            // The query's destination port, 53, becomes the source, and the app's port the
            // destination.
            responsePacket.putShort(ipHeaderLength, (short) dstPort);
            responsePacket.putShort(ipHeaderLength + 2, (short) srcPort);

            // UDP length and checksum
            responsePacket.putShort(ipHeaderLength + 4, (short) (udpHeaderLength + responseData.length));
            // A zero UDP checksum means "not computed" for IPv4.
            responsePacket.putShort(ipHeaderLength + 6, (short) 0); // UDP checksum optional for IPv4

            // Add DNS response data
            responsePacket.position(ipHeaderLength + udpHeaderLength);
            // The DNS answer starts right after the two headers.
            responsePacket.put(responseData);

            // Write to VPN interface
            out.write(responsePacket.array(), 0, totalLength);

        } catch (Exception e) {
            Log.e(TAG, "Error sending DNS response", e);
        }
    }
    /**
     * Internet checksum: sum 16-bit big-endian words, fold carries back in, take the one's
     * complement. Example: words 0x4500 and 0x0073 sum to 0x4573, result 0xBA8C; a sum 0x12345
     * folds to 0x2346.
     */
    private int calculateChecksum(byte[] data, int offset, int length) {
        long sum = 0;

        // Stops before a trailing odd byte, which is added below as a high byte padded with zero.
        for (int i = offset; i < offset + length - 1; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        }

        if (length % 2 == 1) {
            sum += (data[offset + length - 1] & 0xFF) << 8;
        }

        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        return (int)(~sum & 0xFFFF);
    }

    /**
     * Relays non-DNS UDP through one DatagramSocket per flow; the first packet of a flow opens the
     * socket and starts its listener, later ones reuse it.
     */
    private void handleUdpForwarding(ByteBuffer packet, FileOutputStream out) {
        try {
            int ipHeaderLen = (packet.get(0) & 0x0F) * 4;
            int srcIp = packet.getInt(12);
            int dstIp = packet.getInt(16);
            int srcPort = packet.getShort(ipHeaderLen) & 0xFFFF;
            int dstPort = packet.getShort(ipHeaderLen + 2) & 0xFFFF;
            // The UDP length field includes its 8-byte header. Example: 36 gives 28 bytes of data.
            int udpLen = (packet.getShort(ipHeaderLen + 4) & 0xFFFF) - 8;

            if (udpLen <= 0) return;

            byte[] udpData = new byte[udpLen];
            packet.position(ipHeaderLen + 8);
            // If the length field claims more bytes than the packet holds, get throws and the
            // packet is dropped.
            packet.get(udpData);

            // Keyed from the app's side: local is the app's address and port, remote is the
            // destination.
            SocketKey key = new SocketKey(srcIp, srcPort, dstIp, dstPort, 17);
            var info = socketMap.get(key);
            if (info == null || info.isClosed()) {
                // Bound to an ephemeral port; the 10 s timeout makes an idle flow's receive throw,
                // ending its listener, and the next packet opens a new socket.
                var socket = new DatagramSocket();
                socket.setSoTimeout(10000);
                info = new SocketInfo(socket, key);
                socketMap.put(key, info);
                SocketInfo finalInfo = info;
                executor.submit(() -> udpListenLoop(finalInfo, out));
            }

            var addr = intToInet(dstIp);
            var dgram = new DatagramPacket(udpData, udpData.length, addr, dstPort);
            // Sent to the original destination address and port from the app's packet.
            info.datagramSocket.send(dgram);

        } catch (Exception e) {
            Log.e(TAG, "UDP forwarding error", e);
        }
    }

    /**
     * Wraps each received datagram in an IPv4/UDP packet from the remote endpoint to the app; any
     * IOException, including the receive timeout or a close by stopVpn, ends the loop.
     */
    private void udpListenLoop(SocketInfo info, FileOutputStream out) {
        byte[] buf = new byte[VPN_MTU];
        var socket = info.datagramSocket;

        while (vpnRunning && !socket.isClosed()) {
            try {
                var dgram = new DatagramPacket(buf, buf.length);
                socket.receive(dgram);
                // Trims to the received length; buf is reused by the next receive.
                byte[] data = Arrays.copyOf(dgram.getData(), dgram.getLength());
                var packet = createUdpPacket(info.remoteIp, info.remotePort,
                        info.localIp, info.localPort, data);
                // Pool tasks write concurrently; locking on the stream keeps each packet whole in
                // the tun output.
                synchronized (out) {
                    out.write(packet.array(), 0, packet.limit());
                }
            } catch (IOException e) {
                if (vpnRunning) Log.e(TAG, "UDP listen error", e);
                break;
            }
        }
        // Closing lets handleUdpForwarding see isClosed and open a fresh socket for the flow.
        socket.close();
        // Removes only this flow's entry, not a newer socket registered under the same key.
        socketMap.remove(info.key, info);
    }

    /**
     * Terminates the app's TCP connection locally and relays its bytes over a real socket. A SYN
     * connects upstream and is answered with SYN + ACK, in-order data is written upstream and
     * acknowledged, and tcpListenLoop sends upstream bytes back as segments.
     */
    private void handleTcpForwarding(ByteBuffer packet, FileOutputStream out) {
        int ipHeaderLen = (packet.get(0) & 0x0F) * 4;
        int srcIp = packet.getInt(12);
        int dstIp = packet.getInt(16);
        int srcPort = packet.getShort(ipHeaderLen) & 0xFFFF;
        int dstPort = packet.getShort(ipHeaderLen + 2) & 0xFFFF;
        // The app's sequence number, and its flags: FIN 0x01, SYN 0x02, ACK 0x10.
        int seq = packet.getInt(ipHeaderLen + 4);
        // The flags byte is signed, but the bit tests below only use its low bits.
        int flags = packet.get(ipHeaderLen + 13);

        SocketKey key = new SocketKey(srcIp, srcPort, dstIp, dstPort, 6);
        var info = socketMap.get(key);
        try {
            if (info == null || info.isClosed()) {
                // Only a SYN opens a connection, not the app's last ACK of a flow already closed.
                if ((flags & 0x02) == 0) return;
                var socket = new Socket();
                // Blocks this pool thread up to 10 s; on failure nothing is sent to the app and no
                // entry is stored.
                socket.connect(new InetSocketAddress(intToInet(dstIp), dstPort), 10000);
                info = new SocketInfo(socket, key);
                socketMap.put(key, info);
                // The handshake's SYN + ACK, sequence number 0, goes out before the listener may
                // send data.
                info.ack = seq + 1;
                // Flags 0x12 are SYN + ACK. Example: app SYN with sequence 1000 gives ack 1001.
                writeTcpPacket(info, 0, 0x12, new byte[0], out);
                SocketInfo finalInfo = info;
                executor.submit(() -> tcpListenLoop(finalInfo, out));
            }

            // Data offset is the high nibble of byte 12 in 32-bit words: 0x50 gives 20 bytes, 0x80
            // gives 32 with options.
            int tcpHeaderLen = ((packet.get(ipHeaderLen + 12) >> 4) & 0x0F) * 4;
            // Example: limit 60, IP header 20, TCP header 32 leaves 8 payload bytes.
            int payloadLen = packet.limit() - ipHeaderLen - tcpHeaderLen;
            boolean fin = (flags & 0x01) != 0;
            // A segment with neither payload nor FIN (the SYN, a bare ACK) needs no answer.
            if (payloadLen <= 0 && !fin) return;

            // Clamped at zero for a FIN with no data.
            byte[] payload = new byte[Math.max(payloadLen, 0)];
            packet.position(ipHeaderLen + tcpHeaderLen);
            packet.get(payload);

            // Locking on the flow serialises its segments when several pool threads hold them at
            // once.
            synchronized (info) {
                // The pool may hand segments over out of order: only the next one expected is
                // taken, and the app sends again what stays unacknowledged.
                if (seq != info.ack) return;
                // A FIN takes one sequence number and ends what the app sends upstream. The number
                // moves on before the write: upstream's reply may come back before it returns.
                info.ack = seq + payload.length + (fin ? 1 : 0);
                info.socket.getOutputStream().write(payload);
                info.socket.getOutputStream().flush();
                // Half-closes upstream: a FIN goes to the server while replies can still be read.
                if (fin) info.socket.shutdownOutput();
            }
            // Flags 0x10, a bare ACK carrying the updated info.ack; it also acknowledges a FIN.
            writeTcpPacket(info, info.seq, 0x10, new byte[0], out);

        } catch (Exception e) {
            Log.e(TAG, "TCP forwarding error", e);
            // Drops the entry and closes the socket, which also ends that flow's tcpListenLoop.
            socketMap.remove(key);
            if (info != null) try { info.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads from the upstream socket and sends each chunk to the app as one PSH + ACK segment,
     * advancing info.seq by its length. Example: seq 1 and a 500-byte read give a segment at 1,
     * next seq 501.
     */
    private void tcpListenLoop(SocketInfo info, FileOutputStream out) {
        byte[] buf = new byte[VPN_MTU];
        try {
            var in = info.socket.getInputStream();
            while (vpnRunning && !info.socket.isClosed()) {
                int len = in.read(buf);
                // -1 means the remote side closed the connection, which the app gets as a FIN.
                if (len == -1) {
                    // Flags 0x11 are FIN + ACK; the post-increment sends the current number and
                    // then counts the FIN's one.
                    writeTcpPacket(info, info.seq++, 0x11, new byte[0], out);
                    break;
                }
                // PSH + ACK, carrying the data at the next sequence number.
                writeTcpPacket(info, info.seq, 0x18, Arrays.copyOf(buf, len), out);
                info.seq += len;
            }
        } catch (Exception e) {
            Log.e(TAG, "TCP listen error", e);
        }
        // Removes only this flow's entry, matching by value as in udpListenLoop.
        socketMap.remove(info.key, info);
        try { info.close(); } catch (Exception ignored) {}
    }

    /**
     * Builds a 20-byte IPv4 header without options, then the UDP header and payload. Example:
     * 100-byte payload gives total 128 and UDP length 108.
     */
    private ByteBuffer createUdpPacket(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload) {
        int totalLen = 20 + 8 + payload.length;
        var packet = ByteBuffer.allocate(totalLen);

        // --- IPv4 header ---
        packet.put((byte) 0x45);              // Version + IHL
        packet.put((byte) 0x00);              // DSCP
        packet.putShort((short) totalLen);    // Total length
        packet.putShort((short) 0);           // ID
        // 0x4000 sets Don't Fragment with fragment offset 0.
        packet.putShort((short) 0x4000);      // Flags + Fragment
        packet.put((byte) 64);                // TTL
        packet.put((byte) 17);                // Protocol = UDP
        packet.putShort((short) 0);           // Checksum placeholder
        packet.putInt(srcIp);                 // Source IP
        packet.putInt(dstIp);                 // Destination IP

        // Calculate IPv4 header checksum
        packet.putShort(10, (short) calculateChecksum(packet.array(), 0, 20));

        // --- UDP header ---
        packet.putShort((short) srcPort);     // Src port
        packet.putShort((short) dstPort);     // Dst port
        packet.putShort((short) (8 + payload.length)); // Length
        packet.putShort((short) 0);           // Checksum optional

        // --- Payload ---
        packet.put(payload);

        // Flip sets the limit to the bytes written, which callers pass as the write length.
        packet.flip();
        return packet;
    }

    /**
     * The ack number is read from info at build time, so it reflects the latest in-order data from
     * the app.
     */
    private void writeTcpPacket(SocketInfo info, int seq, int flags, byte[] payload, FileOutputStream out) throws IOException {
        var packet = createTcpPacket(info.remoteIp, info.remotePort,
                info.localIp, info.localPort, seq, info.ack, flags, payload);
        synchronized (out) {
            out.write(packet.array(), 0, packet.limit());
        }
    }

    /**
     * Builds a 40-byte IPv4 + TCP header without options and a fixed 65535 window, then fills both
     * checksums.
     */
    private ByteBuffer createTcpPacket(int srcIp, int srcPort, int dstIp, int dstPort, int seq, int ack, int flags, byte[] payload) {
        int totalLen = 20 + 20 + payload.length;
        var packet = ByteBuffer.allocate(totalLen);

        // --- IPv4 header ---
        packet.put((byte) 0x45);              // Version + IHL
        packet.put((byte) 0x00);              // DSCP
        packet.putShort((short) totalLen);    // Total length
        packet.putShort((short) 0);           // ID
        packet.putShort((short) 0x4000);      // Flags + Fragment
        packet.put((byte) 64);                // TTL
        packet.put((byte) 6);                 // Protocol = TCP
        packet.putShort((short) 0);           // Checksum placeholder
        packet.putInt(srcIp);                 // Source IP
        packet.putInt(dstIp);                 // Destination IP

        // Calculate IPv4 header checksum
        packet.putShort(10, (short) calculateChecksum(packet.array(), 0, 20));

        // --- TCP header ---
        packet.putShort((short) srcPort);     // Src port
        packet.putShort((short) dstPort);     // Dst port
        packet.putInt(seq);                   // Sequence number
        packet.putInt(ack);                   // Acknowledgment number
        packet.put((byte) 0x50);              // Data offset: 5 words
        packet.put((byte) flags);             // Flags
        packet.putShort((short) 65535);       // Window
        packet.putShort((short) 0);           // Checksum placeholder
        packet.putShort((short) 0);           // Urgent pointer

        // --- Payload ---
        packet.put(payload);

        // The TCP checksum covers a pseudo-header (both addresses, protocol, TCP length) and the
        // segment.
        var pseudo = ByteBuffer.allocate(12 + 20 + payload.length);
        // Pseudo-header: source, destination, a zero byte with protocol 6 as one short, and the
        // TCP length. Example: 500-byte payload gives length 520 and a 532-byte buffer.
        pseudo.putInt(srcIp).putInt(dstIp).putShort((short) 6).putShort((short) (20 + payload.length));
        // Copies the TCP header and payload; the TCP checksum field is still zero here.
        pseudo.put(packet.array(), 20, 20 + payload.length);
        // Offset 36 is 20 bytes of IP header plus 16 into the TCP header.
        packet.putShort(36, (short) calculateChecksum(pseudo.array(), 0, pseudo.capacity()));

        packet.flip();
        return packet;
    }
    /**
     * Unpacks a big-endian int into four address bytes. Example: 0x0A000002 gives 10.0.0.2.
     */
    private InetAddress intToInet(int ip) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[]{
                (byte) (ip >> 24 & 0xFF),
                (byte) (ip >> 16 & 0xFF),
                (byte) (ip >> 8 & 0xFF),
                (byte) (ip & 0xFF)
        });
    }
/**
 * Clears vpnRunning first so loops stop and their closing errors are not logged, then stops
 * threads, closes flow sockets, the HTTP client and the interface. Also runs from onDestroy; each
 * step checks for null, so a second call finds little to do.
 */
private void stopVpn() {
    vpnRunning = false;

    // Stop VPN loop thread
    if (vpnThread != null) {
        vpnThread.interrupt();
        vpnThread = null;
    }

    // Shutdown executor service
    if (executor != null) {
        // shutdownNow interrupts running tasks and discards queued packets.
        executor.shutdownNow();
        executor = null;
    }

    // Close all sockets
    for (SocketInfo info : socketMap.values()) {
        try {
            info.close();
        } catch (Exception ignored) {}
    }
    // Cleared after closing; listeners that end afterwards find no entry for their remove call.
    socketMap.clear();

    // Shutdown HTTP client if present
    if (httpClient != null) {
        // Releases the OkHttp dispatcher's threads and its pooled connections.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        httpClient = null;
    }

    // Close VPN interface
    try {
        if (vpnInterface != null) {
            vpnInterface.close();
            vpnInterface = null;
        }
    } catch (Exception e) {
        Log.e(TAG, "Error closing VPN interface", e);
    }

    // true removes the foreground notification along with the foreground state.
    stopForeground(true);
    stopSelf();
    Log.i(TAG, "VPN stopped");
}


    /**
     * Channels exist only from Android O; the channel is created once and found on later calls.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "DNS Changer VPN Channel",
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Tapping the ongoing notification opens MainActivity; its text names the protocol chosen at
     * start.
     */
    private Notification createNotification() {
        var configIntent = new Intent(this, MainActivity.class);
        var pendingIntent = PendingIntent.getActivity(this, 0, configIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String protocol = dnsProtocol.name();

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DNS Changer VPN")
                .setContentText("Secure DNS active (" + protocol + ")")
                .setSmallIcon(R.drawable.ic_vpn_lock)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    // Socket tracking classes
    private static class SocketKey {
        /**
         * Addresses are raw big-endian ints as read from packet headers; protocol is 6 or 17.
         */
        final int localIp, localPort, remoteIp, remotePort, protocol;

        SocketKey(int localIp, int localPort, int remoteIp, int remotePort, int protocol) {
            this.localIp = localIp;
            this.localPort = localPort;
            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            this.protocol = protocol;
        }

        /**
         * equals and hashCode cover all five fields, so a lookup matches only the exact same flow.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SocketKey)) return false;
            SocketKey other = (SocketKey) obj;
            return localIp == other.localIp &&
                    localPort == other.localPort &&
                    remoteIp == other.remoteIp &&
                    remotePort == other.remotePort &&
                    protocol == other.protocol;
        }

        @Override
        public int hashCode() {
            return Objects.hash(localIp, localPort, remoteIp, remotePort, protocol);
        }
    }
    /**
     * Exactly one of socket and datagramSocket is non-null, chosen by the constructor used.
     */
    private static class SocketInfo {
        /**
         * Copied from the key so packet builders can address replies from remote to app.
         */
        final int localIp, localPort, remoteIp, remotePort;

        final Socket socket;
        final DatagramSocket datagramSocket;
        final SocketKey key;
        // TCP: the next sequence number sent to the app (the SYN + ACK took 0) and the next one
        // expected from it.
        volatile int seq = 1, ack;

        SocketInfo(Socket socket, SocketKey key) {
            this.socket = socket;
            this.datagramSocket = null;
            this.key = key;
            this.localIp = key.localIp;
            this.localPort = key.localPort;
            this.remoteIp = key.remoteIp;
            this.remotePort = key.remotePort;
        }

        SocketInfo(DatagramSocket datagramSocket, SocketKey key) {
            this.socket = null;
            this.datagramSocket = datagramSocket;
            this.key = key;
            this.localIp = key.localIp;
            this.localPort = key.localPort;
            this.remoteIp = key.remoteIp;
            this.remotePort = key.remotePort;
        }

        /**
         * Counts a missing socket or any exception as closed, so callers replace the entry.
         */
        boolean isClosed() {
            try {
                if (socket != null) return socket.isClosed();
                if (datagramSocket != null) return datagramSocket.isClosed();
                return true;
            } catch (Exception e) {
                return true;
            }
        }

        void close() throws IOException {
            if (socket != null) socket.close();
            if (datagramSocket != null) datagramSocket.close();
        }
    }
    /**
     * Tears the tunnel down whenever the system destroys the service.
     */
    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN permission revoked, stopping service");
        stopSelf();
    }
}
