/*
 * Entry point that sets JVM proxy properties from environment variables, creates the single
 * license manager, and then either handles a license subcommand or checks the license before
 * normal use. Activation reads a code from standard input and waits on the manager, and it stores
 * the code only when no error comes back; deactivation removes the stored entry. Otherwise it
 * checks the default sources, starts a usage-stats thread unless statistics are disabled, and
 * registers a feature. It then installs an uncaught-exception handler that reports the failure as
 * an error metric and exits. main must run only once, because a second call finds licenseManager
 * already set and throws.
 */
package com.fentatro.milm;

import com.fentatro.milm.metric.MetricEventError;
import com.fentatro.search.BandedSearchHit;
import com.fentatro.search.HashUtils;
import com.fentatro.search.LicenseError;
import com.fentatro.search.LicenseManager;
import com.fentatro.search.LicenseUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.Consumer;

public class ValreVoMain {
    /** Class handed to the license manager. **/
    public static Class<?> mainClass = ValreVoMain.class;

    /** Tool tag used for the stats thread and the artefact feature. **/
    public static String separator = "===";

    public static LicenseManager licenseManager;

    public static void main(String... args) {

        // Proxy lookup runs only when one of the three variables is present. Each scheme is filled
        // in only if its own system property is still unset, so explicitly set properties are left
        // alone, and parse failures are printed only in debug mode.
        if (HashUtils.findProxy("HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY") != null) {
            if (System.getProperty("http.proxyHost") == null) {
                try {
                    HashUtils.ProxyConfig proxy = HashUtils.parseProxy(Objects.requireNonNull(HashUtils.findProxy("HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY")));
                    proxy.fixFor("http");

                    if (LicenseUtils.isDebug())
                        System.out.println("LINFO: Http proxy settings fix: " + proxy);
                } catch (Throwable e) {
                    if (LicenseUtils.isDebug())
                        e.printStackTrace();
                }
            }
            if (System.getProperty("https.proxyHost") == null) {
                try {
                    // For https the lookup tries HTTPS_PROXY first, whereas the http branch
                    // prefers HTTP_PROXY; ALL_PROXY is the last fallback in both.
                    HashUtils.ProxyConfig proxy = HashUtils.parseProxy(Objects.requireNonNull(HashUtils.findProxy("HTTPS_PROXY", "HTTP_PROXY", "ALL_PROXY")));
                    proxy.fixFor("https");

                    if (LicenseUtils.isDebug())
                        System.out.println("LINFO: Https proxy settings fix: " + proxy);
                } catch (Throwable e) {
                    if (LicenseUtils.isDebug())
                        e.printStackTrace();
                }
            }
        }

        if (licenseManager != null)
            throw new IllegalStateException("LM reinitialization.");

        try {
            // Caps the JVM's positive DNS cache at 60 seconds; if setting it throws, the default
            // stays in place.
            Security.setProperty("networkaddress.cache.ttl", "60");
        } catch (Exception e) {
        }

        licenseManager = new LicenseManager(mainClass);

        // The activation branch installs handlers that only print, then checks the entered code
        // through awaitLicense. An error exits with 22, and setLicenseCode stores the code only
        // after the check has passed.
        if (args.length > 0 && "activate-license".equals(args[0])) {
            String license;
            try (Scanner scanner = new Scanner(System.in)) {
                System.out.println("Please enter the license:");
                license = scanner.nextLine();
                System.out.println("Checking the license...");
                licenseManager.addLicenseSource(new BandedSearchHit.LicenseCodeSource(license));
                licenseManager
                        .setWarningHandler(warning -> System.err.println("License Warning:\n" + warning));
                Consumer<LicenseError> errorConsumer = err -> {
                    System.err.println("License Error:\n" + err.type + "\n" + err.getMessage());
                };
                licenseManager.setErrorHandler(errorConsumer);
                LicenseError licenseError = licenseManager.awaitLicense();
                if (licenseError != null) {
                    errorConsumer.accept(licenseError);
                    System.exit(22);
                }
                System.out.println("Ok");
                licenseManager.setLicenseCode(license);
                System.out.println("License activated successfully.");
                System.exit(0);
            }
        }

        // Removes the stored milicense entry without consulting any license source, then exits
        // with 0.
        if (args.length > 0 && "deactivate-license".equals(args[0])) {
            licenseManager.store.remove("milicense");
            System.out.println("License successfully deactivated.");
            System.exit(0);
        }

        licenseManager.addDefaultSources();
        // This handler always exits with 22, after printing help text for NoLicense or the error
        // itself otherwise. It is both registered on the manager and applied directly to the
        // result of awaitLicense, so startup continues only when no error is returned.
        Consumer<LicenseError> errorConsumer = err -> {
            if (err.type == LicenseErrorType.NoLicense) {
                System.err.println("=== No License ===");
                System.err.println();
                System.err.println("To use ValreVo, please, provide a valid license.");
                System.err.println();
                System.err.println("If you already have a license, activate it by calling:");
                System.err.println("  valrevo activate-license");
                System.err.println();
                System.err.println("You can also activate the license via a special file, environment");
                System.err.println("variable or other means, please check the docs at");
                System.err.println("  https://docs.vendor.example/valrevo/getting-started/license/");
                System.err.println();
                System.err.println("Academic users can quickly get a license at\n" +
                        "  https://portal.vendor.example/getlicense.");
                System.err.println();
                System.err.println("Commercial trial license may be requested at\n" +
                        "  https://portal.vendor.example/getlicense\n" +
                        "or by email to\n" +
                        "  licensing@vendor.example.");
            } else
                System.err.println("License error: " + err);
            System.exit(22);
        };
        licenseManager.setErrorHandler(errorConsumer);
        licenseManager
                .setWarningHandler(warning -> System.err.println("License Warning: " + warning));
        LicenseError licenseError = licenseManager.awaitLicense();
        if (licenseError != null)
            errorConsumer.accept(licenseError);

        {
            // At most one stats thread may exist per manager: it receives the tool tag and the raw
            // arguments, and a thread that already exists is treated as an illegal state.
            LicenseManager lm = licenseManager;
            String tool = separator;
            String[] args1 = args;
            LicenseManager holder = lm;
            if (!lm.isStatDisabled()) {
                if (holder.statsThread != null)
                    throw new IllegalStateException();
                holder.statsThread = holder.new StatsThread(tool, args1);
                holder.statsThread.start();
            }
        }
        licenseManager.addFeature("valrevo.artefact", separator);
        // Installed after the license checks. It prints the trace, builds an error metric tied to
        // the session id, attaches the full stack trace only when reporting is enabled, and
        // enqueues the metric before exiting with 2.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            LicenseManager lm = licenseManager;
            MetricEventError.MetricEventErrorBuilder<?, ?> eb = MetricEventError.builder()
                    .runId(lm.sessionId);
            if (LicenseUtils.isReportStackTrace()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(os);
                e.printStackTrace(ps);
                ps.close();
                eb.trace(os.toString());
            }
            lm.enqueueMetric(eb.build(), true, 3000);
            System.exit(2);
        });
    }
}
