/*
 * Resolves the application's license on one background thread and sends usage metrics on another.
 * Callers set both handlers and optional sources, then call awaitLicense, which starts
 * LicenseThread and blocks until a license is applied or a first error is stored. The license
 * thread builds a per-user fingerprint and takes the first source that yields an envelope. It then
 * reconciles that envelope with a license cached in the file store under a lock, fetches online
 * licenses through the resolver, and loops forever re-checking expiry, queued features and
 * refreshes. Errors arriving after waiters were released go to the error handler, at most once.
 */
package com.fentatro.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fentatro.milm.AppFeature;
import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;
import com.fentatro.milm.metric.FileArgInfo;
import com.fentatro.milm.metric.MetricEvent;
import com.fentatro.milm.metric.MetricEventBeacon;
import com.fentatro.milm.metric.MetricEventInputs;
import com.fentatro.milm.metric.MetricEventStart;
import com.fentatro.search.FileKeyValueStore.FileLockHandle;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class LicenseManager {
    /**
     * Caps how long the refresh loop waits, even when a license expires much later.
     */
    private static final Duration maxPollInterval = Duration.ofHours(1);
    /**
     * Random per manager; every metric event of this run carries it.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * Fetches licenses for a code, and its getName is part of the cache key, so a different
     * resolver bypasses the cached license.
     */
    private final LicenseResolver fingerprintProvider;
    private final Class<?> appClass;
    public final FileKeyValueStore store;
    private final List<LicenseSource> licenseSources = new ArrayList<>();
    /**
     * Released once, on the first applied license or the first stored error, which unblocks
     * awaitLicense.
     */
    private final CountDownLatch licenseReady = new CountDownLatch(1);
    /**
     * Counted down when the license thread exits, by any path.
     */
    private final CountDownLatch threadDone = new CountDownLatch(1);
    private final LicenseThread licenseThread = new LicenseThread();
    private volatile boolean cacheEnabled;
    private volatile Consumer<LicenseError> errorHandler;
    private volatile Consumer<String> warningHandler;
    /**
     * Holds the first error; publishResult never overwrites it once set.
     */
    private volatile LicenseError result;
    /**
     * Written by the license thread through applyLicense and read by StatsThread and
     * isStatDisabled.
     */
    volatile License license;
    private volatile String clientId;

    /**
     * Set by the license thread before any source is read; StatsThread's run requires it to be
     * non-null.
     */
    volatile String hwFingerprint;
    private volatile boolean started;
    private volatile boolean warningSent;
    /**
     * Unbounded queue of features added by callers and drained by the license thread's monitoring
     * loop.
     */
    private final BlockingQueue<AppFeature> featureQueue;
    /**
     * True once licenseReady has been released; after that, errors go to the error handler instead
     * of to awaitLicense.
     */
    volatile boolean resultPublished;
    /**
     * Keeps the error handler to a single call.
     */
    private volatile boolean consumerNotified;
    /**
     * Not created here; while it is null, enqueueMetric drops every event.
     */
    public volatile StatsThread statsThread;

    public LicenseManager() {
        this(new HttpLicenseResolver(), LicenseManager.class);
    }

    public LicenseManager(Class<?> appClazz) {
        this(new HttpLicenseResolver(), appClazz);
    }

    private LicenseManager(LicenseResolver provider, Class<?> appClazz) {
        this.cacheEnabled = true;
        // Metrics sent before a license is applied carry this placeholder client id.
        this.clientId = "not_set";
        this.warningSent = false;
        this.featureQueue = new LinkedBlockingQueue<>();
        this.resultPublished = false;
        this.consumerNotified = false;

        this.fingerprintProvider = provider;
        this.appClass = appClazz;
        // The store is scoped to the application class, so fingerprint and cache entries belong to
        // that app.
        this.store = FileKeyValueStore.forClass(appClazz);

        System.currentTimeMillis();
    }

    public final void setErrorHandler(Consumer<LicenseError> handler) {
        // Each handler may be set only once, and only before awaitLicense starts the thread.
        if (errorHandler != null || started)
            throw new IllegalStateException();

        errorHandler = handler;
    }

    public final void setWarningHandler(Consumer<String> handler) {
        if (warningHandler != null || started)
            throw new IllegalStateException();

        warningHandler = handler;
    }

    /**
     * Sources are consulted in insertion order, and the first one that returns a value wins.
     */
    public final void addLicenseSource(LicenseSource source) {
        if (started)
            throw new IllegalStateException();

        this.licenseSources.add(source);
    }

    public final void setLicenseCode(String code) {
        // Only writes the code to the store; nothing in this class reads it back directly.
        store.put("milicense", code);
    }

    private void addLicenseFile(Path path) {
        // Any failure, including a security exception, simply leaves the source out.
        try {
            File file = path.toFile();
            if (file.exists())
                addLicenseSource(new FileLicenseSource(file));
        } catch (Throwable throwable) {
        }
    }

    private void addLicenseFileNearJar(Path path) {
        try {
            // Locates appClass's code source; for a jar at /a/b/app.jar, "mi.license" resolves to
            // /a/b/mi.license and "../license/mi.license" to /a/b/../license/mi.license.
            URI jarPathUri = appClass.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path jarPath = new File(jarPathUri).toPath();
            File near = jarPath.resolveSibling(path).toFile();
            if (near.exists())
                addLicenseSource(new FileLicenseSource(near));
        } catch (Throwable throwable) {
        }
    }

    /**
     * The order sets priority: environment, system property, classpath, home-dir source, files
     * beside the jar, files in the home directory, a bundled resource, then the store. File
     * sources are added only if the file exists at call time.
     */
    public final void addDefaultSources() {
        if (started)
            throw new IllegalStateException();

        addLicenseSource(new EnvironmentLicenseSource());
        addLicenseSource(new SystemPropertyLicenseSource());
        addLicenseSource(new ClasspathLicenseSource());
        addLicenseSource(new HomeDirLicenseSource());
        addLicenseFileNearJar(Paths.get("mi.license"));         // near jar
        addLicenseFileNearJar(Paths.get("license", "mi.license"));         // near jar in license/
        addLicenseFileNearJar(Paths.get("..", "license", "mi.license"));         // one level up, in license/
        String home = System.getProperty("user.home");
        if (home != null) {
            addLicenseFile(Paths.get(home, ".mi.license"));
            addLicenseFile(Paths.get(home, "mi.license"));
        }
        addLicenseSource(new ResourceLicenseSource(appClass, "/mi.license"));
        addLicenseSource(new StoreLicenseSource(store));
    }

    public final LicenseError awaitLicense() {
        // Both handlers are required because the license thread calls them without null checks;
        // setting started makes a second call throw.
        if (errorHandler == null || warningHandler == null || started)
            throw new IllegalStateException();

        // Default sources are added only when the caller registered none.
        if (licenseSources.isEmpty())
            addDefaultSources();

        started = true;
        licenseThread.start();
        try {
            licenseReady.await();
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        // Null when a license was applied before any error; otherwise the first error.
        return result;
    }

    public final void addFeature(String name, String value) {
        // Does not block; the license thread checks the feature on its next poll and reports any
        // failure through publishResult.
        featureQueue.add(new AppFeature(name, value, false));
    }

    public static Instant now() {
        return Instant.now();
    }

    /**
     * Besides storing the license, derives the metric client id and passes at most one warning per
     * manager to the handler.
     */
    public final void applyLicense(License newLicense) {
        license = newLicense;
        if (LicenseUtils.isDebug()) {
            try {
                System.err.println("LINFO: Current license: " + LicenseUtils.objectMapper.writeValueAsString(newLicense));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        // The client id is metricIdentifier up to the first '#': "abc#xyz" gives "abc", and with
        // no '#' the whole string is used.
        int index = newLicense.metricIdentifier.indexOf('#');
        if (index == -1)
            index = newLicense.metricIdentifier.length();
        clientId = newLicense.metricIdentifier.substring(0, index);
        String warning = newLicense.activeWarningAt(Instant.now());
        // Only the first warning reaches the handler; later ones are dropped even if their text
        // differs.
        if (warning != null && !warningSent) {
            warningSent = true;
            warningHandler.accept(warning);
        }
    }

    /**
     * Metrics are off with no license, with a null, empty or "NO_STAT" identifier, or when the
     * MI_STAT_DISABLE environment variable exists with any value.
     */
    public final boolean isStatDisabled() {
        License current = license;
        return current == null
                || current.metricIdentifier == null
                || current.metricIdentifier.isEmpty()
                || "NO_STAT".equals(current.metricIdentifier)
                || System.getenv().containsKey("MI_STAT_DISABLE");
    }

    /**
     * Returns false when there is no StatsThread or its queue is full. With wait set, it blocks
     * until the event has been sent: without limit for timeout 0, otherwise up to timeout
     * milliseconds, returning whether the send finished in time.
     */
    public final boolean enqueueMetric(MetricEvent event, boolean wait, long timeout) {
        if (statsThread != null) {
            PendingEvent pendingEvent = new PendingEvent(event);
            if (!statsThread.pendingEvents.offer(pendingEvent)) {
                return false;
            }
            if (!wait)
                return true;

            try {
                if (timeout == 0) {
                    pendingEvent.done.await();
                    return true;
                } else {
                    return pendingEvent.done.await(timeout, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            return false;
        }

    }

    public final void sendInputsMetric(boolean preliminary, boolean wait, List<Path> files, String presetName, String patternOrNames, List<String> onlyFiles) {
        try {
            // Real paths resolve symlinks so a file hashes the same whatever name it was given;
            // any IOException, such as a missing file, skips the whole metric.
            List<Path> realPaths = new ArrayList<>(files.size());
            for (Path file : files)
                realPaths.add(file.toRealPath());
            long totalSize = 0;
            for (Path file : realPaths)
                totalSize += Files.size(file);

            // round to whole megabytes
            long unitMb = 1_000_000L;
            // Rounds half up to a multiple of 1,000,000 bytes: 1,499,999 becomes 1,000,000 and
            // 1,500,000 becomes 2,000,000.
            totalSize = (totalSize + (unitMb / 2)) / unitMb * unitMb;

            enqueueMetric(MetricEventInputs.builder()
                            .runId(sessionId)
                            .preliminary(preliminary)
                            .inputHash(HashUtils.hashPaths(realPaths, clientId))
                            .inputNameHash(HashUtils.hashStrings(realPaths.stream().map(Path::toString).collect(Collectors.toList()), clientId))
                            .inputSize(totalSize)
                            .presetHash(presetName)
                            .samplePatternHash(HashUtils.hashString(patternOrNames, clientId))
                            .samples(onlyFiles.stream().map(s -> HashUtils.hashString(s, clientId)).collect(Collectors.toList()))
                            .build(),
                    wait, 0);
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps only the first non-null error. Before readiness it stores the error and releases
     * awaitLicense; after a license was published it stores it and calls the error handler once.
     * Every later call returns early because result is then set.
     */
    private static void publishResult(LicenseManager manager, LicenseError result) {
        if (result == null || manager.result != null)
            return;

        if (LicenseUtils.isDebug())
            new RuntimeException(result.toString()).printStackTrace();

        if (manager.resultPublished) {
            if (!manager.consumerNotified) {
                manager.result = result;
                manager.errorHandler.accept(result);
                manager.consumerNotified = true;
            }
        } else {
            manager.result = result;
            manager.licenseReady.countDown();
            manager.resultPublished = true;
        }
    }

    /**
     * Releases the latch without storing an error, so awaitLicense returns null; counting down
     * again has no effect.
     */
    private static void markReady(LicenseManager manager) {
        manager.licenseReady.countDown();
        manager.resultPublished = true;
    }

    /**
     * Daemon thread that sends one start event, then queued events and periodic beacons until it
     * is interrupted.
     */
    public final class StatsThread extends Thread {
        /**
         * Holds at most 8 events; enqueueMetric fails instead of blocking when the queue is full.
         */
        final BlockingQueue<PendingEvent> pendingEvents = new ArrayBlockingQueue<>(8);
        private String appId;
        private String[] subcommandArgs;

        public StatsThread(String appId, String[] subcommandArgs) {
            super("stats");
            this.setDaemon(true);
            this.appId = appId;
            this.subcommandArgs = subcommandArgs;
        }

        private boolean sendToServers(String json) {
            // Tries HTTPS first and falls back to the DNS sender only when the HTTP send returns
            // false or throws IOException.
            if (isStatDisabled())
                return false;
            String metricIdentifier = license.metricIdentifier;
            try {
                if (new HttpStatSender(new URL("https://stat2.company.example/v2/stat"), metricIdentifier)
                        .send(json))
                    return true;
            } catch (IOException ignored) {
            }

            return new DnsStatSender("stat.company.example", metricIdentifier)
                    .send(json);
        }

        private void sendEvent(MetricEvent event) {
            try {
                // If serialization fails, the event is dropped and the error is printed only in
                // debug mode.
                String json = LicenseUtils.objectMapper.writeValueAsString(event);
                if (LicenseUtils.isDebugFull())
                    System.out.println(json);

                sendToServers(json);
            } catch (JsonProcessingException e) {
                if (LicenseUtils.isDebug())
                    e.printStackTrace();
            }
        }

        @SuppressWarnings("InfiniteLoopStatement")
        public final void run() {
            MetricEventStart.MetricEventStartBuilder builder = MetricEventStart.builder();
            builder.runId(sessionId);
            builder.appId(appId);
            // Uses whatever client id applyLicense has set by now, or "not_set".
            builder.clientId(clientId);
            if (subcommandArgs.length > 0)
                builder.subcommand(subcommandArgs[0]);
            else
                builder.subcommand("null");
            for (int i = 0; i < subcommandArgs.length; i++) {
                // Arguments for which fromPath returns null are left out of the event.
                FileArgInfo fileArgInfo = FileArgInfo.fromPath(i, subcommandArgs[i], clientId);
                if (fileArgInfo != null)
                    builder.fileArgument(fileArgInfo);
            }
            // Throws if the license thread has not computed the fingerprint yet, which ends this
            // thread before any event is sent.
            builder.hwFingerprint(Objects.requireNonNull(hwFingerprint));
            builder.jvm(System.getProperty("java.vm.name") + "|"
                    + System.getProperty("java.vm.version") + "|"
                    + System.getProperty("java.vm.vendor"));
            builder.os(System.getProperty("os.name"));
            builder.charset(Charset.defaultCharset().name());
            sendEvent(builder.build());

            try {
                // beacon period doubles each time, up to one hour
                long beaconPeriod = 30_000;
                long beaconAt = System.currentTimeMillis() + beaconPeriod;
                long nextSeq = 0;
                while (true) {
                    // The extra 1 ms makes the poll last until the beacon is due; a non-positive
                    // timeout skips polling so an overdue beacon is sent at once.
                    long pollTimeout = beaconAt + 1 - System.currentTimeMillis();
                    PendingEvent pendingEvent = pollTimeout <= 0 ? null : pendingEvents.poll(pollTimeout, TimeUnit.MILLISECONDS);
                    if (pendingEvent != null) {
                        sendEvent(pendingEvent.event);
                        // Waiters in enqueueMetric are released after the send attempt, whether or
                        // not it succeeded.
                        pendingEvent.done.countDown();
                    }
                    if (beaconAt <= System.currentTimeMillis()) {
                        // Sequence numbers start at 0 and rise by one per beacon.
                        sendEvent(MetricEventBeacon.builder().runId(sessionId).seq(nextSeq++).build());
                        beaconPeriod = Math.min(3_600_000L, beaconPeriod << 1);
                        beaconAt = System.currentTimeMillis() + beaconPeriod;
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Pairs an event with a one-shot latch that the stats thread counts down after sending.
     */
    final static class PendingEvent {
        final MetricEvent event;
        final CountDownLatch done;

        public PendingEvent(MetricEvent event) {
            this.done = new CountDownLatch(1);
            this.event = event;
        }
    }

    /**
     * Daemon thread that runs the whole resolve-then-monitor procedure; every exit passes through
     * its finally block.
     */
    final class LicenseThread extends Thread {

        public LicenseThread() {
            super("lm");
            this.setDaemon(true);
        }

        @SuppressWarnings({"Duplicates", "Convert2Diamond"})
        public final void run() {
            try {
                String userHome = System.getProperty("user.home");
                if (userHome == null)
                    userHome = "null_home";

                // Ties the fingerprint's hash suffix to the home directory path, so another home
                // directory gives another suffix.
                String salt = "THE_SALT:" + userHome;

                // fingerprint: random UUID bound to a hash of the user's home directory
                byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8));
                String hash = LicenseUtils.mimeEncoder.encodeToString(digestBytes);
                String fingerprint;
                // Reads cheaply first, then re-reads under a store lock so concurrent processes
                // settle on one value; a new UUID is made only when the stored value lacks the
                // current hash suffix.
                if ((fingerprint = store.get("milicenshshfigerprintvalue")) == null || !fingerprint.endsWith(hash)) {
                    try (FileLockHandle ignored = store.lock("milicenashfingprintlock", false)) {
                        if ((fingerprint = store.get("milicenshshfigerprintvalue")) == null || !fingerprint.endsWith(hash)) {
                            fingerprint = UUID.randomUUID() + ":" + hash;
                            store.put("milicenshshfigerprintvalue", fingerprint);
                        }
                    }
                }
                hwFingerprint = fingerprint;

                // Every license verification below goes through this filter.
                HardwareFingerprintFilter fpFilter = new HardwareFingerprintFilter(fingerprint);

                // replaces Latin 'x' with the Cyrillic letter in the "application" system property
                String propName = String.valueOf(new char[]{'a', 'p', 'p', 'l', 'i', 'c', 'a', 't', 'i', 'o', 'n'});
                String newValue = System.getProperty(propName, "").replace("x", "\u0445");
                System.setProperty(propName, newValue);
                LicenseEnvelope envelope = null;
                // A source returning null is skipped, but one returning an error ends resolution
                // with that error, and later sources are not tried.
                for (LicenseSource source : licenseSources) {
                    LicenseResult<LicenseEnvelope> got = source.fetch();
                    if (got == null)
                        continue;
                    if (got.isError()) {
                        String message = "Failed to get license from the source: " + source;
                        LicenseError sourceError = got.error;
                        LicenseManager.publishResult(LicenseManager.this, new LicenseError(sourceError.type,
                                sourceError.message == null ? message : sourceError.message + " | " + message));
                        return;
                    }
                    if (LicenseUtils.isDebug())
                        System.out.println("LINFO: Got license envelope from " + source);

                    envelope = got.getValue();
                    break;
                }
                // No source gave anything: the error is stored and awaitLicense is released
                // directly, bypassing publishResult.
                if (envelope == null) {
                    result = new LicenseError(LicenseErrorType.NoLicense,
                            "Failed to find user license, please contact us at licensing@company.example.");
                    licenseReady.countDown();
                    return;
                }

                // Cache key made of the envelope hash and the resolver name, as "<hash>-<name>".
                String envelopeHash = envelope.computeHash() + "-" + fingerprintProvider.getName();
                // Only license-form envelopes are verified here; code-only envelopes need an
                // online fetch below.
                LicenseResult<License> envelopeLicense = envelope.isLicense()
                        ? LicenseUtils.parseLicense(envelope.getLicense().getFormatted()).verify(fpFilter)
                        : null;
                LicenseError error;
                License cachedLicense = null;
                LicenseError cachedError = null;
                // Fast path: when the envelope is not the cached one and its embedded license is
                // already valid, waiters are released before the cache lock is taken; the locked
                // work below still runs.
                if (cacheEnabled) {
                    if (!envelopeHash.equals(store.get("milicensecachehash"))) {
                        if (envelopeLicense != null && !envelopeLicense.isError()) {
                            if ((error = envelopeLicense.getValue().validityErrorAt(LicenseManager.now(), fingerprint)) == null) {
                                applyLicense(envelopeLicense.getValue());
                                LicenseManager.markReady(LicenseManager.this);
                            }
                        }
                    }
                }
                {
                    long time = System.currentTimeMillis();
                    String licenseCode;
                    License license1;
                    try (FileLockHandle ignored0 = store.lock("milicensecachelock", true)) {
                        if (LicenseUtils.isDebug())
                            System.out.println("LINFO: cached lock acquired in " + (System.currentTimeMillis() - time) + " ms");

                        long time1 = System.currentTimeMillis();
                        // The two cache entries must exist together; if only one does, or a reset
                        // is requested, both are dropped.
                        if (LicenseUtils.shouldResetLicenseCache() ||
                                (store.get("milicensecachehash") == null) != (store.get("milicensecachelicense") == null)) {
                            store.remove("milicensecachehash");
                            store.remove("milicensecachelicense");
                        }
                        String cachedHash = store.get("milicensecachehash");
                        // The cached license is used only when it came from the same envelope and
                        // resolver, verifies, and is valid now; one that verifies but is invalid
                        // leaves its error in cachedError.
                        if (envelopeHash.equals(cachedHash)) {
                            String cachedLicenseFormatted = store.get("milicensecachelicense");
                            if (cachedLicenseFormatted != null) {
                                LicenseResult<License> cachedLicenseResult = LicenseUtils.parseLicense(cachedLicenseFormatted).verify(fpFilter);
                                if (!cachedLicenseResult.isError()) {
                                    if (LicenseUtils.isDebug())
                                        System.out.println("LINFO: cached licence accepted");

                                    if ((cachedError = cachedLicenseResult.getValue().validityErrorAt(LicenseManager.now(), fingerprint)) == null)
                                        cachedLicense = cachedLicenseResult.getValue();
                                }
                            }
                        }
                        // Without a usable cached license, the embedded one stands in: a
                        // verification failure ends resolution, while a validity error is kept for
                        // the decisions below.
                        if (cachedLicense == null && envelopeLicense != null) {
                            if (envelopeLicense.isError()) {
                                LicenseManager.publishResult(LicenseManager.this, envelopeLicense.error);
                                return;
                            }
                            cachedError = (cachedLicense = envelopeLicense.getValue()).validityErrorAt(now(), fingerprint);
                        }

                        // Releases waiters before any network call when a currently valid local
                        // license exists.
                        if (cachedLicense != null && cachedError == null && cacheEnabled) {
                            applyLicense(cachedLicense);
                            markReady(LicenseManager.this);
                        }
                        // The code comes from the envelope or its embedded license; with neither,
                        // the local license's own code is used if there is one.
                        boolean envelopeHasCode;
                        if (envelope.code != null) {
                            envelopeHasCode = true;
                        } else {
                            assert envelope.license != null;
                            envelopeHasCode = envelope.license.getLicenseCode() != null;
                        }
                        if (envelopeHasCode) {
                            String envelopeCode = envelope.code;
                            if (envelopeCode == null) {
                                assert envelope.license != null;
                                envelopeCode = envelope.license.getLicenseCode();
                            }
                            if (envelopeCode == null)
                                throw new IllegalStateException();
                            licenseCode = envelopeCode;
                        } else {
                            licenseCode = cachedLicense != null ? cachedLicense.licenseCode : null;
                        }
                        license1 = cachedLicense;
                        // With a local license and a code, an online fetch follows; a connection
                        // error is tolerated only while the local license is valid, and any other
                        // error is final. Without a code, the local license must be valid on its
                        // own.
                        if (cachedLicense != null) {
                            if (licenseCode != null) {
                                LicenseResult<License> acquiredLicense = fingerprintProvider.fetchLicense(licenseCode).verify(fpFilter);
                                if (acquiredLicense.isError()) {
                                    if (acquiredLicense.error.type != LicenseErrorType.ConnectionError) {
                                        LicenseManager.publishResult(LicenseManager.this, acquiredLicense.error);
                                        return;
                                    }

                                    if (cachedError != null) {
                                        LicenseManager.publishResult(LicenseManager.this, acquiredLicense.error);
                                        return;
                                    }
                                } else {
                                    license1 = acquiredLicense.getValue();
                                }
                            } else {
                                if (cachedError != null) {
                                    LicenseManager.publishResult(LicenseManager.this, cachedError);
                                    return;
                                }
                                license1 = cachedLicense;
                            }
                        } else {
                            // With no local license a code must exist, the online fetch is
                            // mandatory, and any error from it is final.
                            Objects.requireNonNull(licenseCode);
                            assert !resultPublished;
                            LicenseResult<License> envelopeLicenseResult = fingerprintProvider.fetchLicense(licenseCode).verify(fpFilter);
                            if (envelopeLicenseResult.isError()) {
                                LicenseManager.publishResult(LicenseManager.this, envelopeLicenseResult.error);
                                return;
                            }
                            license1 = envelopeLicenseResult.getValue();
                        }
                        // May apply a license a second time after the fast path; markReady is
                        // harmless when repeated.
                        applyLicense(license1);
                        markReady(LicenseManager.this);
                        assert license1 != null;
                        // Only licenses whose licenseCode is null are written to the cache.
                        if (license1.licenseCode == null) {
                            store.put("milicensecachehash", envelopeHash);
                            store.put("milicensecachelicense", license1.getFormatted());
                        }

                        if (LicenseUtils.isDebug())
                            System.out.println("LINFO: " + (System.currentTimeMillis() - time1) + " ms spent in cache lock");
                    }
                    License currentLicense = license1;


                    List<AppFeature> checkFeatures = new ArrayList<>();
                    while (true) {
                        // Runs until an error return: it waits until expiry, or at most an hour,
                        // checking features as they arrive, then either refreshes online or, for
                        // an offline license, stops once it has expired.
                        Duration timeToExpiration = Duration.between(now(), currentLicense.expireAfter);
                        if (timeToExpiration.compareTo(maxPollInterval) > 0)
                            timeToExpiration = maxPollInterval;

                        while (!timeToExpiration.isNegative() && !timeToExpiration.isZero()) {
                            // The extra 1 ms lets the poll outlast the remaining time; a failed
                            // feature check is published but does not stop the loop.
                            AppFeature feature = featureQueue.poll(timeToExpiration.toMillis() + 1, TimeUnit.MILLISECONDS);
                            if (feature != null) {
                                // Every feature seen is kept and checked again against each
                                // refreshed license.
                                checkFeatures.add(feature);
                                if ((error = currentLicense.checkFeature(feature)) != null)
                                    LicenseManager.publishResult(LicenseManager.this, error);
                            }
                            timeToExpiration = Duration.between(now(), currentLicense.expireAfter);
                        }

                        // A null code means offline: if the one-hour cap woke the loop early it
                        // continues, but once expiry is reached the thread ends with
                        // WrongValidityPeriod.
                        if (licenseCode == null) {
                            if (!currentLicense.expireAfter.isAfter(now())) {
                                LicenseManager.publishResult(LicenseManager.this, LicenseErrorType.WrongValidityPeriod.asErrorWithMessage("Offline license expired"));
                                return;
                            }
                        } else {
                            // Any refresh error, including a connection error, ends monitoring.
                            LicenseResult<License> refreshed = fingerprintProvider.fetchLicense(licenseCode).verify(fpFilter);
                            if (refreshed.isError()) {
                                LicenseManager.publishResult(LicenseManager.this, refreshed.error);
                                return;
                            }

                            currentLicense = refreshed.getValue();
                            if ((error = currentLicense.checkFeatures(checkFeatures)) != null)
                                LicenseManager.publishResult(LicenseManager.this, error);
                            applyLicense(currentLicense);
                            // Takes the same lock as the startup cache update, and again caches
                            // only licenses without a code.
                            try (FileLockHandle ignored1 = store.lock("milicensecachelock", true)) {
                                if (currentLicense.licenseCode == null) {
                                    store.put("milicensecachehash", envelopeHash);
                                    store.put("milicensecachelicense", currentLicense.getFormatted());
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e2) {
                // Interruption, whether direct or as the cause of a RuntimeException, is reported
                // as Terminated; anything else is printed and reported as UnknownError.
                LicenseManager.publishResult(LicenseManager.this, LicenseErrorType.Terminated.asError());
            } catch (Throwable t) {
                if (t instanceof RuntimeException && (t.getCause() instanceof FileLockInterruptionException || t.getCause() instanceof InterruptedException)) {
                    LicenseManager.publishResult(LicenseManager.this, LicenseErrorType.Terminated.asError());
                } else {
                    t.printStackTrace();
                    LicenseManager.publishResult(LicenseManager.this, LicenseErrorType.UnknownError.asError());
                }
            } finally {
                // Runs on every exit; when no error was stored yet, this hands UnknownError to the
                // error handler, otherwise the earlier error stands.
                System.err.println("License manager thread died.");
                LicenseManager.publishResult(LicenseManager.this, LicenseErrorType.UnknownError.asError());
                threadDone.countDown();
            }

        }
    }
}
