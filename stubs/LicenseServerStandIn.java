// Stands in for the licence server https://licensing-api.licensor.example (and the stats server
// https://stat2.company.example), which are outside servers, so that runs and tests stay on this
// machine. It answers every /refresh-token request with a refusal (HTTP 403 and a message) and never
// with a licence; any other path gets 404.
//
// Run (JDK 17, no build needed):  java stubs/LicenseServerStandIn.java PORT KEYSTORE.p12 PASSWORD
// It listens on 127.0.0.1:PORT (0 = a free port) and prints "LISTENING <port>" once ready. It speaks
// HTTPS with the key in the PKCS12 KEYSTORE, either directly (hosts file pointing the name at
// 127.0.0.1 and PORT 443) or behind an HTTP CONNECT request (HTTPS_PROXY=http://127.0.0.1:PORT).
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

public class LicenseServerStandIn {
    static final String REFUSAL = "\"Licence refused: this is the local stand-in of the licence server; it never issues a licence.\"";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("LISTENING " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> serve(tls, socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** TLS right away (first byte 0x16, a handshake) or after a CONNECT request from a proxy client. */
    static void serve(SSLContext tls, Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(20_000);
            InputStream in = plain.getInputStream();
            int first = in.read();
            if (first < 0)
                return;
            byte[] consumed = {(byte) first};
            if (first != 0x16) {
                String head = (char) first + readHead(in);
                if (!head.startsWith("CONNECT "))
                    return;
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                plain.getOutputStream().flush();
                consumed = new byte[0];
            }
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, new ByteArrayInputStream(consumed), true)) {
                answer(secure);
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    static void answer(SSLSocket socket) throws IOException {
        String head = readHead(socket.getInputStream());
        String[] requestLine = head.split("\r\n", 2)[0].split(" ");
        String path = requestLine.length > 1 ? requestLine[1] : "";
        boolean refresh = path.startsWith("/refresh-token");
        System.out.println((refresh ? "refused " : "not found ") + path.replaceAll("\\?.*", ""));
        System.out.flush();
        byte[] body = (refresh ? REFUSAL : "\"not found\"").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(((refresh ? "HTTP/1.1 403 Forbidden" : "HTTP/1.1 404 Not Found") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Request line and headers, up to the empty line, read byte by byte so nothing after them is taken. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
                break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
