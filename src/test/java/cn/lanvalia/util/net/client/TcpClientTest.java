/*
 * Checks TcpClient against a ServerSocket on the loopback address, following the timer schedule in
 * the test's own comment. A connect that fails is retried on the next tick, and each connection
 * starts with the connect pack. The client answers server lines and sends the heartbeat pack and
 * then the heartbeat event's pack. After its handler throws, it reconnects. The client is built
 * from a handler supplier, an encoder that ends each pack with a newline, a connect-pack builder
 * and a heartbeat builder, and the server side reads those lines back.
 */
package cn.lanvalia.util.net.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TcpClientTest {

    /**
     * Lines the handler has accepted; the client's thread adds them while the test thread reads
     * them.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    TcpClient<String> client;

    /** A line client: it answers each server line with "ack " and the line, fails on "bad", and drops on end of stream. */
    TcpClient<String> connect(int port) {
        // The supplied handler reads the socket input line by line and replies through sender,
        // which encodes each reply with the encoder below.
        client = new TcpClient<>("127.0.0.1", port, () -> (cxt, in, sender) -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                if (line.equals("bad")) {
                    throw new IllegalArgumentException(line);
                }
                received.add(line);
                sender.accept("ack " + line);
            }
            // End of stream ends the handler with an exception, just as "bad" does, instead of a
            // normal return.
            throw new EOFException();
        }, pack -> (pack + "\n").getBytes(StandardCharsets.UTF_8), cxt -> "CONN", cxt -> "HB");
        // The event runs after the heartbeat builder's pack, so the server reads HB and then HB+.
        client.heartEvent((cxt, sender) -> sender.accept("HB+"));
        return client;
    }

    static ServerSocket server(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // The 15 s limit makes a missing connection fail the test instead of hanging it, and it
        // covers the 11 s wait for the first connection.
        server.setSoTimeout(15_000);
        return server;
    }

    static Socket accept(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        // The accepted socket gets the same limit, so readLine waits up to 15 s for the 10 s
        // heartbeat tick.
        socket.setSoTimeout(15_000);
        return socket;
    }

    static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        client.close();
    }

    /** The timer ticks 1 s after start and then every 10 s: it connects, or else sends a heartbeat. */
    @Test
    void retriesAFailedConnectSendsConnectPackAndHeartbeatsAndReconnectsAfterADrop() throws Exception {
        int port;
        // Binding to port 0 picks a free port, and closing the probe leaves nothing listening
        // there, so the first connect fails.
        try (ServerSocket probe = server(0)) {
            port = probe.getLocalPort();
        }
        connect(port);
        Thread.sleep(1500); // the first connect, at 1 s, fails
        // The failed connect left the client without a socket.
        assertNull(client.socket);
        try (ServerSocket server = server(port)) {
            try (Socket first = accept(server)) { // at 11 s
                BufferedReader in = reader(first);
                assertEquals("CONN", in.readLine());
                first.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("ack hello", in.readLine());
                assertEquals("HB", in.readLine()); // at 21 s
                assertEquals("HB+", in.readLine());
                assertEquals(List.of("hello"), received);
                // a handler that fails drops the connection, though the server keeps it open
                first.getOutputStream().write("bad\n".getBytes(StandardCharsets.UTF_8));
                try (Socket second = accept(server)) { // at 31 s, after the drop
                    BufferedReader in2 = reader(second);
                    assertEquals("CONN", in2.readLine());
                    client.close();
                    // Closing the client closes its socket, so the server side reads end of
                    // stream.
                    assertNull(in2.readLine());
                }
            }
        }
    }
}
