/*
 * Fetches a signed license from a remote HTTPS endpoint by key code, then verifies and parses it
 * with LicenseUtils.parse. resolve makes at most two attempts and retries only after an I/O
 * failure, while any HTTP status ends the call at once. The current time sent with each request
 * comes from a Clock, which defaults to epoch seconds.
 */
package com.fentatro.qc;

import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public final class RemoteLicenseResolver implements LicenseResolver {
    private final Clock clock;

    public RemoteLicenseResolver() {
        this(() -> Instant.now().getEpochSecond());
    }

    interface Clock {
        long currentUnixSeconds();
    }

    private RemoteLicenseResolver(final Clock clock) {
        this.clock = clock;
    }

    @Override
    public LicenseResult<License> resolve(String code) {
        HttpsURLConnection connection = null;
        Objects.requireNonNull(code);

        int retry = 0;
        while (true) {
            final long ts = System.currentTimeMillis();
            try {
                retry += 1;

                final long currentUnixSeconds = clock.currentUnixSeconds();
                String caOption = "";
                // A custom CA takes precedence: if MI_CUSTOM_CA is set the query gets ca=custom,
                // otherwise MI_USE_SYSTEM_CA adds ca=system, and with neither set nothing is
                // added.
                boolean source = LicenseUtils.useSystemCa() || LicenseUtils.getCustomCa() != null;
                if (source)
                    caOption = LicenseUtils.getCustomCa() != null ? "&ca=custom" : "&ca=system";
                URL url = new URL("https://license-server.example/refresh-token?code=" + code + "&current_time=" + currentUnixSeconds + caOption);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory(SslSocketFactories.socketFactory());
                // Each attempt allows 2 s to connect and 6 s to read.
                connection.setConnectTimeout(2_000);
                connection.setReadTimeout(6_000);
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode == 403) {
                    String errorMessage = new String(StreamUtils.readAll(connection.getErrorStream()));

                    // A body wrapped in double quotes loses its first and last characters, so a
                    // quoted message is reported without the quotes.
                    if (errorMessage.startsWith("\"") && errorMessage.length() >= 2)
                        errorMessage = errorMessage.substring(1, errorMessage.length() - 1);

                    return errorMessage.isEmpty() ? LicenseErrorType.AuthorizationError.asErrorOr() : LicenseErrorType.AuthorizationError.asErrorOrWithMessage(errorMessage);
                }

                // Any other non-200 status becomes a ConnectionError without a retry.
                if (responseCode != 200) {
                    return LicenseErrorType.ConnectionError.asErrorOr();
                }

                String result = new String(StreamUtils.readAll(connection.getInputStream()));

                if (LicenseUtils.isDebug()) {
                    System.out.println("LINFO: License successfully resolved in " + (System.currentTimeMillis() - ts) + "ms");
                }

                // The response body must itself be a signed license string, and it is verified
                // just like a locally supplied key.
                return LicenseUtils.parse(result);

            } catch (IOException e) {
                if (LicenseUtils.isDebug()) {
                    System.out.println("LINFO: License resolution failed in " + (System.currentTimeMillis() - ts) + "ms");
                    e.printStackTrace();
                }
                // retry counts attempts: the first failure sleeps 400 ms and loops, and the second
                // returns ConnectionError.
                if (retry == 2)
                    return LicenseErrorType.ConnectionError.asErrorOr();
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                // The connection is released whether the attempt returned, threw or is about to
                // retry.
                if (connection != null) connection.disconnect();
            }
        }
    }

    @Override
    public String getName() {
        return "main";
    }
}
