/*
 * Probes a DNS server in three ways: plain DNS over UDP or TCP through dnsjava's SimpleResolver,
 * DNS over TLS on a raw TLS socket, and DNS over HTTPS as an OkHttp POST. Each probe sends an A
 * query for google.com and reports success, elapsed milliseconds and an error text to a callback.
 * Each probe starts its own thread and calls the callback on that thread, not on the caller's. A
 * probe succeeds only when a response parses and has rcode NOERROR. Three static checks test user
 * input first: host, HTTPS URL and port.
 */
package com.sytevel.dnschanger;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsTester {
    private static final String TAG = "DnsTester";
    /**
     * Used in milliseconds for the TLS socket and OkHttp, and converted to whole seconds for
     * SimpleResolver.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * On success error is null. responseTime counts from the start of the thread, so it includes
     * setup, and on failure it covers the time until the exception.
     */
    public interface DnsTestCallback {
        void onResult(boolean success, long responseTime, String error);
    }

    public static void testTraditionalDns(String server, boolean useTcp, DnsTestCallback callback) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            try {
                SimpleResolver resolver = new SimpleResolver(server);
                // This API takes seconds here. Integer division turns 5000 into 5, and any
                // remainder below a second is dropped.
                resolver.setTimeout(TIMEOUT_MS / 1000);
                resolver.setTCP(useTcp);

                org.xbill.DNS.Name name = org.xbill.DNS.Name.fromString("google.com.");
                Record record = Record.newRecord(name, Type.A, DClass.IN);
                Message query = Message.newQuery(record);
                
                Message response = resolver.send(query);
                long responseTime = System.currentTimeMillis() - startTime;

                // A parsed reply with a nonzero rcode, such as NXDOMAIN or SERVFAIL, still counts
                // as a failure with a generic message.
                if (response != null && response.getRcode() == Rcode.NOERROR) {
                    callback.onResult(true, responseTime, null);
                } else {
                    callback.onResult(false, responseTime, "DNS query failed");
                }
            } catch (Exception e) {
                // Timeouts, unreachable hosts and bad names all end here, and the elapsed time is
                // still reported.
                long responseTime = System.currentTimeMillis() - startTime;
                callback.onResult(false, responseTime, e.getMessage());
            }
        }).start();
    }

    public static void testDoT(String server, int port, DnsTestCallback callback) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            SSLSocket socket = null;
            try {
                SSLContext sslContext = SSLContext.getDefault();
                SSLSocketFactory factory = sslContext.getSocketFactory();
                // This connects the socket, but the TLS handshake waits for the first read or
                // write, so the protocol and hostname settings below apply to it.
                socket = (SSLSocket) factory.createSocket(server, port);
                socket.setSoTimeout(TIMEOUT_MS);
                socket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
                // The server's certificate must name the server, as for HTTPS.
                SSLParameters sslParameters = socket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(sslParameters);

                // Create DNS query
                Message query = Message.newQuery(Record.newRecord(org.xbill.DNS.Name.fromString("google.com."), Type.A, DClass.IN));
                byte[] queryData = query.toWire();

                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // DNS over a stream needs a two-byte big-endian length before the message, so a
                // 28-byte query is sent as 0x00 0x1C and then the query.
                out.writeShort(queryData.length);
                out.write(queryData);
                out.flush();

                DataInputStream in = new DataInputStream(socket.getInputStream());
                // readShort is signed, so a prefix above 32767 becomes negative. The array
                // allocation then throws, and the catch reports the failure.
                int responseLength = in.readShort();
                byte[] responseData = new byte[responseLength];
                // This blocks until the whole reply arrives. The 5-second timeout applies to each
                // read, and a stream that closes early throws EOFException.
                in.readFully(responseData);

                Message response = new Message(responseData);
                // This closes the socket on the success path; the catch closes it on failure.
                socket.close();

                long responseTime = System.currentTimeMillis() - startTime;
                if (response.getRcode() == Rcode.NOERROR) {
                    callback.onResult(true, responseTime, null);
                } else {
                    callback.onResult(false, responseTime, "DoT query failed");
                }
            } catch (Exception e) {
                long responseTime = System.currentTimeMillis() - startTime;
                Log.e(TAG, "DoT test failed", e);
                if (socket != null) try { socket.close(); } catch (Exception ignored) {}
                callback.onResult(false, responseTime, "DoT connection failed: " + e.getMessage());
            }
        }).start();
    }

    public static void testDoH(String url, DnsTestCallback callback) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // Create DNS query
                Message query = Message.newQuery(Record.newRecord(org.xbill.DNS.Name.fromString("google.com."), Type.A, DClass.IN));
                byte[] queryData = query.toWire();

                // Configure OkHttp client
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .build();

                // Create request
                RequestBody body = RequestBody.create(queryData, MediaType.get("application/dns-message"));
                // The query goes in wire format as a POST body. The Accept header asks for a
                // wire-format answer that Message can parse.
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Accept", "application/dns-message")
                        .addHeader("Content-Type", "application/dns-message")
                        .build();

                // try-with-resources closes the response, which releases its body and connection.
                try (Response response = client.newCall(request).execute()) {
                    long responseTime = System.currentTimeMillis() - startTime;
                    
                    // A non-2xx status or a missing body is reported with the HTTP status code. A
                    // body that does not parse as DNS throws into the catch.
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] responseData = response.body().bytes();
                        Message dnsResponse = new Message(responseData);
                        
                        if (dnsResponse.getRcode() == Rcode.NOERROR) {
                            callback.onResult(true, responseTime, null);
                        } else {
                            callback.onResult(false, responseTime, "DoH query failed");
                        }
                    } else {
                        callback.onResult(false, responseTime, "DoH HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                long responseTime = System.currentTimeMillis() - startTime;
                Log.e(TAG, "DoH test failed", e);
                callback.onResult(false, responseTime, "DoH request failed: " + e.getMessage());
            }
        }).start();
    }

    // Utility methods for validation
    public static boolean isValidDnsServer(String server) {
        // Null, empty and whitespace-only input fail without a lookup.
        if (server == null || server.trim().isEmpty()) return false;
        try {
            // An IP literal is parsed without a lookup, but a hostname is resolved and can block.
            // Only UnknownHostException is turned into false.
            java.net.InetAddress.getByName(server);
            return true;
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }

    public static boolean isValidDoHUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            java.net.URL u = new java.net.URL(url);
            return "https".equals(u.getProtocol());
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    public static boolean isValidPort(String port) {
        try {
            // "53" gives true, while "0" and "65536" give false. Null, " 53" and "abc" make
            // parseInt throw NumberFormatException, which gives false.
            int portNum = Integer.parseInt(port);
            return portNum > 0 && portNum <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
