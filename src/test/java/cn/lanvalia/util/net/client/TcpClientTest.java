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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TcpClientTest {

    final List<String> received = new CopyOnWriteArrayList<>();
    TcpClient<String> client;

    /** A line client: it answers each server line with "ack " and the line, and drops on end of stream. */
    TcpClient<String> connect(int port) {
        TcpClient.tickMillis = 200;
        client = new TcpClient<>("127.0.0.1", port, () -> (cxt, in, sender) -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                received.add(line);
                sender.accept("ack " + line);
            }
            throw new EOFException();
        }, pack -> (pack + "\n").getBytes(StandardCharsets.UTF_8), cxt -> "CONN", cxt -> "HB");
        client.heartEvent((cxt, sender) -> sender.accept("HB+"));
        return client;
    }

    static ServerSocket server(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setSoTimeout(5000);
        return server;
    }

    static Socket accept(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        TcpClient.tickMillis = 10_000;
        client.timer.cancel();
        client.sendConsumer.close();
        client.recvConsumer.close();
    }

    @Test
    void sendsConnectPackAndHeartbeatsAndReconnectsAfterADrop() throws Exception {
        try (ServerSocket server = server(0)) {
            connect(server.getLocalPort());
            try (Socket first = accept(server)) {
                BufferedReader in = reader(first);
                assertEquals("CONN", in.readLine());
                first.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                List<String> lines = new ArrayList<>();
                while (!lines.contains("ack hello") || !lines.contains("HB+")) {
                    lines.add(in.readLine());
                }
                assertEquals("HB", lines.get(lines.indexOf("HB+") - 1), lines.toString());
                assertEquals(List.of("hello"), received);
            }
            try (Socket second = accept(server)) {
                assertEquals("CONN", reader(second).readLine());
            }
        }
    }

    @Test
    void keepsTryingWhenTheServerIsNotUp() throws Exception {
        int port;
        try (ServerSocket probe = server(0)) {
            port = probe.getLocalPort();
        }
        connect(port);
        Thread.sleep(1300); // the first connect, one second after start, fails
        assertNull(client.socket);
        try (ServerSocket server = server(port); Socket socket = accept(server)) {
            assertEquals("CONN", reader(socket).readLine());
        }
    }
}
