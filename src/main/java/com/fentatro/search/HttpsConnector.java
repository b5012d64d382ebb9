package com.fentatro.search;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utilities for opening HTTPS connections with attempt-based timeouts,
 * retryable status detection, exponential backoff with jitter,
 * and direct IPv4 connections on even-numbered attempts.
 */
public final class HttpsConnector {

    /**
     * HTTP status codes worth retrying: rate limiting and transient server errors.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(429, 500, 502, 503, 504)));

    /**
     * Checks whether a response status warrants a retry.
     * @param statusCode HTTP status code from the server
     * @return {@code true} if the request should be retried
     */
    static boolean isRetryableStatus(int statusCode) {
        return RETRYABLE_STATUS_CODES.contains(statusCode);
    }

    /**
     * Connect timeout in ms: 3 seconds on the first attempt, growing by a factor of 1.6 per attempt.
     */
    private static int connectTimeout(int attempt) {
        // Attempt 1 gives 3000 ms, 2 gives 4800, 3 gives 7680 and 4 gives 12288. The int cast caps
        // very large values at Integer.MAX_VALUE.
        return (int) (3000.0 * Math.pow(1.6, attempt - 1));
    }

    /**
     * Opens an HTTPS connection. On even-numbered attempts (2, 4, ...) the host is resolved
     * to an IPv4 address and, if one is found, the connection goes directly to that address.
     * Otherwise the URL is opened as is. The connect timeout grows with {@code attempt}.
     * <p>
     * When an IPv4 address is used directly, the real host name is passed to createSocket()
     * and to hostname verification, so SNI and certificate checks use it instead of the IP.
     *
     * @param url     target URL
     * @param attempt 1-based attempt counter driving timeout growth and IPv4 toggling
     * @return connection ready for request-method and header setup
     */
    public static HttpsURLConnection openConnection(URL url, int attempt) {
        try {
            // Odd attempts use normal name resolution and even ones the direct IPv4 path.
            boolean forceIpv4 = attempt % 2 == 0;
            if (forceIpv4) {
                java.net.InetAddress ipv4 = resolveIpv4(url.getHost());
                if (ipv4 != null) {
                    // -1 means the URL names no port. The protocol default, 443 for https, keeps
                    // the IP URL on the same port.
                    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
                    HttpsURLConnection conn;
                    // getFile keeps the path and the query. The fragment is not carried over.
                    URL ipUrl = new URL(url.getProtocol(), ipv4.getHostAddress(),
                            port, url.getFile());
                    // The cast requires an https URL. Other protocols throw ClassCastException,
                    // which is not caught here.
                    conn = (HttpsURLConnection) ipUrl.openConnection();
                    String targetHost = url.getHost();
                    // SSL/SNI and hostname verification use the real hostname instead of the IP in the URL
                    HostOverrideSslSocketFactory hostFactory = new HostOverrideSslSocketFactory(
                            SslSocketFactories.getFactory(),
                            targetHost);
                    conn.setSSLSocketFactory(hostFactory);
                    // The verifier ignores h, which is the IP, and checks the session against the
                    // original host name.
                    conn.setHostnameVerifier((h, s) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(targetHost, s));
                    if (ConnectionSettings.isDebug()) {
                        System.out.println("LINFO: Attempt " + attempt + " using direct IPv4: " + ipv4.getHostAddress());
                    }
                    conn.setConnectTimeout(connectTimeout(attempt));
                    // The read timeout stays at 6 s on every attempt. Only the connect timeout
                    // grows.
                    conn.setReadTimeout(6000);
                    return conn;
                }
            }
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(SslSocketFactories.getFactory());
            conn.setConnectTimeout(connectTimeout(attempt));
            conn.setReadTimeout(6000);
            return conn;
        } catch (IOException e) {
            // Rethrows the original IOException unchecked. The throw keyword only satisfies the
            // compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    private static java.net.InetAddress resolveIpv4(String host) {
        try {
            // Takes the first IPv4 address in resolver order. Null, whether from no IPv4 address
            // or a DNS failure, makes the caller open the plain URL.
            for (java.net.InetAddress addr : java.net.InetAddress.getAllByName(host)) {
                if (addr instanceof java.net.Inet4Address) {
                    return addr;
                }
            }
        } catch (UnknownHostException e) {
            if (ConnectionSettings.isDebug()) {
                System.out.println("LINFO: DNS resolution failed for " + host + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Sleeps using exponential backoff (500 ms times 2.5 per attempt) with random jitter of ±25%.
     * Interruption is converted into a {@link RuntimeException} to keep call-site signatures simple.
     * @param attempt 1-based attempt counter driving the backoff growth
     */
    public static void sleepBackoff(int attempt) {
        long base = (long) (500.0
                * Math.pow(2.5, attempt - 1));
        // The factor lies in [0.75, 1.25). Attempt 1 sleeps 375–624 ms, and attempt 2 sleeps
        // 937–1562 ms around a base of 1250.
        long jitter = (long) (base * (0.75 + ThreadLocalRandom.current().nextDouble() * 2.0 * 0.25));
        try {
            Thread.sleep(jitter);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception passes
        // without a throws clause.
        throw (T) thrown;
    }

}
