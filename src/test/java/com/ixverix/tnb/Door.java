package com.ixverix.tnb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A door between the app and the replacement server for tests of lost connections: while open it
 * passes every connection through and notes each request line; shut, it drops every connection,
 * as a phone that has lost its network would see.
 */
final class Door implements Closeable {

    private final ServerSocket socket;
    private final int target;
    private final List<Socket> live = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private volatile boolean open = true;
    private volatile String blocked;

    Door(int target) throws IOException {
        this.target = target;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket app = socket.accept();
                    if (!open) {
                        app.close();
                        continue;
                    }
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), this.target);
                    synchronized (live) {
                        live.add(app);
                        live.add(server);
                    }
                    pipe(app, server, true);
                    pipe(server, app, false);
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    void shut() {
        open = false;
        synchronized (live) {
            for (Socket s : live) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            live.clear();
        }
    }

    void reopen() {
        open = true;
    }

    /** Drops the connection of every request whose line holds the text, as a failing call. */
    void block(String text) {
        blocked = text;
    }

    List<String> lines() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** How many requests whose line holds the text went through. */
    int count(String text) {
        synchronized (requests) {
            int n = 0;
            for (String r : requests) {
                if (r.contains(text)) n++;
            }
            return n;
        }
    }

    @Override
    public void close() throws IOException {
        shut();
        socket.close();
    }

    private void pipe(final Socket from, final Socket to, final boolean fromApp) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (fromApp && !note(new String(buffer, 0, n, StandardCharsets.ISO_8859_1))) break;
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Notes the request lines in the chunk; false when one of them is blocked. */
    private boolean note(String chunk) {
        for (String line : chunk.split("\r\n")) {
            if (line.matches("(GET|POST|PUT|DELETE|PATCH) \\S+ HTTP/1\\.[01]")) {
                if (blocked != null && line.contains(blocked)) return false;
                synchronized (requests) {
                    requests.add(line);
                }
            }
        }
        return true;
    }
}
