// Stand-in for the outside servers the app reaches: an HTTP proxy on one loopback port. The IP look-up
// answers the caller's country from stubs/countries.txt; any other host is served from WWW/<host>/<path>,
// 404 where there is no file; https comes as CONNECT and is answered with TLS under KEYSTORE's certificate.
// Run: java stubs/StubServer.java PORT WWW KEYSTORE
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StubServer {
    private static Path www;
    private static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        www = Path.of(args[1]).toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = readHead(in);
            String target = request[1];
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Answers TLS for every host with the one key-store certificate, where a real host
                // presents its own.
                SSLSocket secure = (SSLSocket) tls.createSocket(socket, null, socket.getPort(), true);
                secure.setUseClientMode(false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
                target = "https://" + target.split(":")[0] + readHead(in)[1];
            }
            answer(URI.create(target), socket.getInetAddress().getHostAddress(), out);
        } catch (Exception e) {
            System.err.println("StubServer: " + e);
        }
    }

    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("connection closed in the request head");
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1).split(" ");
    }

    private static void answer(URI uri, String caller, OutputStream out) throws IOException {
        String status = "200 OK";
        byte[] body;
        if (uri.getHost().equals("extreme-ip-lookup.com")) {
            String country = "";
            for (String line : Files.readAllLines(Path.of("stubs/countries.txt"))) {
                String[] prefixAndCountry = line.split(" ");
                if (country.isEmpty() && caller.startsWith(prefixAndCountry[0])) {
                    country = "\"countryCode\":\"" + prefixAndCountry[1] + "\"";
                }
            }
            // Holds only countryCode, or nothing when no prefix in countries.txt matches the
            // caller; the public look-up service answers with more fields about the address.
            body = ("{" + country + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = www.resolve(uri.getHost() + uri.getPath()).normalize();
            if (file.startsWith(www) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = "404 Not Found";
                body = new byte[0];
            }
        }
        // Every reply is typed text/html in utf-8 and closes the connection, whatever the file
        // holds.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
