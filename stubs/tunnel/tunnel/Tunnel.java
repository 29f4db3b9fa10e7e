// Stand-in for the VPN tunnel device (see ShadowVpnBuilder): a pair of connected loopback datagram
// sockets, one datagram a packet as on a tun device. The service gets one end as its interface; the
// other end is the network side, where a test writes the packets that apps send and reads the
// packets that the service writes back.
package tunnel;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tunnel {
    private static volatile Tunnel last;

    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public int mtu;
    public volatile boolean closed;
    private DatagramSocket networkSide;

    /** The tunnel that the service established last, or null. */
    public static Tunnel last() {
        return last;
    }

    ParcelFileDescriptor open() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel device = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        networkSide = new DatagramSocket(0, loopback);
        device.connect(networkSide.getLocalSocketAddress());
        networkSide.connect(device.getLocalAddress());
        FileDescriptor fd;
        try {
            var field = device.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            fd = (FileDescriptor) field.get(device);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        last = this;
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                closed = true;
                device.close();
            }
        };
    }

    /** Hands the service one packet, as if an app had sent it. */
    public void write(byte[] packet) throws IOException {
        networkSide.send(new DatagramPacket(packet, packet.length));
    }

    /** The next packet that the service wrote, or null after timeoutMs. */
    public byte[] read(int timeoutMs) throws IOException {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        networkSide.setSoTimeout(timeoutMs);
        try {
            networkSide.receive(p);
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(buf, p.getLength());
    }
}
