// A stand-in, on this machine, for the city's open-data server (api.datos.bahiablanca.gob.ar)
// and the geocoding server (maps.googleapis.com), which can't be reached from here. The tests
// point the app at it as an HTTP proxy; it answers from the data files in stubs/data.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ServerReplacement implements AutoCloseable {

    private final Path dataDir;
    private final KeyStore keyStore;
    private final char[] password;
    private final ServerSocket server;

    public ServerReplacement(Path dataDir, Path keyStore, char[] password) throws IOException {
        this.dataDir = dataDir;
        this.password = password.clone();
        try (InputStream in = Files.newInputStream(keyStore)) {
            this.keyStore = KeyStore.getInstance("PKCS12");
            this.keyStore.load(in, this.password);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load key store " + keyStore, e);
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        startDaemon(this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task, "server-replacement");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                startDaemon(() -> handle(socket));
            } catch (IOException e) {
                // The server socket was closed, or one accept failed; the loop condition decides.
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            String[] request = readRequestLine(socket.getInputStream());
            if (request[0].equals("CONNECT")) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try (SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory()
                        .createSocket(socket, null, socket.getPort(), true)) {
                    tls.setUseClientMode(false);
                    answer(tls, readRequestLine(tls.getInputStream())[1]);
                }
            } else {
                answer(socket, request[1]);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // The client went away or sent something unexpected; this connection is dropped.
        }
    }

    // Robolectric puts Conscrypt first; starting the JDK's own TLS after that breaks it.
    private SSLContext tlsContext() throws GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS",
                Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // Reads the request head up to the blank line and returns the request line's words.
    private static String[] readRequestLine(InputStream in) throws IOException {
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) {
            // Headers are not needed.
        }
        return requestLine.split(" ");
    }

    // Unbuffered, so nothing past the head (such as the TLS hello after CONNECT) is consumed.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed before the end of the request head");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).strip();
    }

    private void answer(Socket socket, String target) throws IOException {
        int code = 404;
        byte[] body = new byte[0];
        try {
            if (target.contains("datastreams")) {
                body = Files.readAllBytes(dataDir.resolve("parquimetros.json"));
                code = 200;
            } else if (target.contains("/geocode/json")) {
                body = geocode(target).getBytes(StandardCharsets.UTF_8);
                code = 200;
            }
        } catch (NoSuchFileException e) {
            // A missing data file is answered 404 with an empty body.
        }
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // Answers the first line "name;lat;lng" of calles.txt whose name starts the address.
    private String geocode(String target) throws IOException {
        String address = "";
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("address=")) {
                address = URLDecoder.decode(parameter.substring(8), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            }
        }
        for (String line : Files.readAllLines(dataDir.resolve("calles.txt"), StandardCharsets.UTF_8)) {
            String[] street = line.split(";");
            // Matches on a prefix of the lowercased address only, so the first listed street whose
            // name starts the address wins whatever follows, e.g. "calle 1 250" matches a line
            // "Calle 1;…"; the real geocoder parses the whole address, house number included.
            if (street.length == 3 && address.startsWith(street[0].trim().toLowerCase(Locale.ROOT))) {
                // Only results[0].geometry.location and no status field; the Geocoding API also
                // answers "status" ("OK" or "ZERO_RESULTS") and address fields for each result.
                return "{\"results\":[{\"geometry\":{\"location\":{\"lat\":" + street[1].trim()
                        + ",\"lng\":" + street[2].trim() + "}}}]}";
            }
        }
        return "{\"results\":[]}";
    }
}
