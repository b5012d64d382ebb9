/*
 * Fetches a license for a code over HTTPS, making at most five attempts. Each attempt builds a
 * query from the code, the clock's Unix seconds and an optional CA flag, then opens a connection
 * through HttpsConnector and branches on the status. A 403 becomes an AuthorizationError carrying
 * the server's text, and a 200 body goes to LicenseUtils.parseLicense for its layout and signature
 * checks. Any other status ends in a ConnectionError unless HttpsConnector calls it retryable, in
 * which case the loop sleeps and tries again. The public constructor reads the clock from
 * Instant.now.
 */
package com.fentatro.search;

import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;

import javax.net.ssl.HttpsURLConnection;

public final class HttpLicenseResolver implements LicenseResolver {
    /**
     * Supplies the current_time query value in whole seconds since the Unix epoch.
     */
    private final HttpLicenseResolver.Clock clock;

    public HttpLicenseResolver() {
        this(() -> {
            return Instant.now().getEpochSecond();
        });
    }

    private HttpLicenseResolver(HttpLicenseResolver.Clock clock) {
        super();
        this.clock = clock;
    }

    @Override
    public final LicenseResult<License> fetchLicense(String code) {
        if (code == null) {
            throw new NullPointerException();
        } else {
            HttpsURLConnection connection = null;
            int attempt = 0;
            long currentTime;
            while(true) {
                // Taken again on each attempt, so the debug timings cover only the current
                // attempt.
                currentTime = System.currentTimeMillis();
                try {
                    attempt++;
                    String origCode = code;
                    long t = this.clock.currentUnixSeconds();
                    // The ca parameter is custom when MI_CUSTOM_CA is set, else system when
                    // MI_USE_SYSTEM_CA is present, else it is left out; custom wins if both are
                    // set.
                    URL url = new URL(
                            "https://licensing-api.licensor.example/refresh-token" +
                                    "?code=" + origCode +
                                    "&current_time=" + t +
                                    (LicenseUtils.useSystemCa() || (LicenseUtils.customCa() != null) ?
                                            (LicenseUtils.customCa() != null ? "&ca=custom" : "&ca=system") : "")
                    );
                    connection = HttpsConnector.openConnection(url, attempt);
                    connection.connect();
                    int status = connection.getResponseCode();
                    if (status == 403) {
                        String text = new String(HashUtils.readAll(connection.getErrorStream()));
                        // Strips one pair of surrounding quotes, so a quoted body such as
                        // "expired" becomes expired; a lone quote has length 1 and is kept as is.
                        if (text.startsWith("\"") && text.length() >= 2) {
                            text = text.substring(1, text.length() - 1);
                        }

                        return text.isEmpty() ? LicenseErrorType.AuthorizationError.asErrorOr() : LicenseErrorType.AuthorizationError.asErrorOrWithMessage(text);
                    }

                    if (status == 200) {
                        String text = new String(HashUtils.readAll(connection.getInputStream()));
                        if (LicenseUtils.isDebug()) {
                            System.out.println("LINFO: License successfully resolved in " + (System.currentTimeMillis() - currentTime) + "ms");
                        }

                        return LicenseUtils.parseLicense(text);
                    }

                    if (!HttpsConnector.isRetryableStatus(status)) {
                        return LicenseErrorType.ConnectionError.asErrorOr();
                    }

                    if (LicenseUtils.isDebug()) {
                        System.out.println("LINFO: License resolution attempt " + attempt + "/" + 5 + " got retriable HTTP " + status + " in " + (System.currentTimeMillis() - currentTime) + "ms");
                    }
                } catch (IOException ex) {
                    if (LicenseUtils.isDebug()) {
                        System.out.println("LINFO: License resolution attempt " + attempt + "/" + 5 + " failed in " + (System.currentTimeMillis() - currentTime) + "ms");
                        ex.printStackTrace();
                    }
                } finally {
                    // Runs on every exit from the try, including the early returns.
                    if (connection != null) {
                        connection.disconnect();
                    }

                }

                // Reached only after a retryable status or an IOException; the fifth such failure
                // gives up, and earlier ones sleep for a backoff that HttpsConnector derives from
                // the attempt number.
                if (attempt >= 5) {
                    return LicenseErrorType.ConnectionError.asErrorOr();
                }

                HttpsConnector.sleepBackoff(attempt);
            }
        }
    }

    @Override
    public final String getName() {
        return "main";
    }

    interface Clock {
        long currentUnixSeconds();
    }
}
