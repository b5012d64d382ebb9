/*
 * Shared license infrastructure. A static initializer builds the RSA public key used for signature
 * checks, a Jackson mapper for license payloads, Base64 codecs and a file-based debug flag.
 * normalizePem strips armour and whitespace, and parse verifies a signed "I." string against the
 * embedded key before decoding its JSON payload into a License. The remaining methods read
 * environment variables for debugging, certificate-authority choice, stack-trace reporting and
 * cache reset.
 */
package com.fentatro.qc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;
import com.fentatro.milm.UnixTimestampJacksonModule;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class LicenseUtils {
    private static final PublicKey publicKey;

    public static final ObjectMapper mapper;

    static {
        // public key below

        String publicKeyPEM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3rnTX3kxVtF57ORcDO2FwWPQ0p5OfUnnE87NTETLyLj8cFLr6OHkuVXi36ki5nGt4XfRvuRx199x7vxDw8shTGbtjAMW1u6+2leVqCw9MChrhvO1gFHmTGsk3CA1RK+1DHnNHc08v+XuRsHWIWSyXk/j8Ievj+IXKshXjK4XCPIMoV/2X1fu80eoBf9vMgWWfVNVIaC7tUJtYCgYLrZRuF5Dnj7UTNUgmR90oVd2thXlbytQV5tOrqvPiy6SydM9CtJvWgVm9WvXLBVj+8viuZuQd5Q5YFF6KRKK4rJg35lt/xgVMVzc4xnMJ9ZY5M2oKEswc4HOnFH6l5080580dwIDAQAB";
        // If the key cannot be built, the field is left null rather than failing class loading.
        PublicKey tmpPublicKey;
        try {
            byte[] pkBytes = Base64.getDecoder().decode(publicKeyPEM);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pkBytes);
            tmpPublicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            tmpPublicKey = null;
        }
        publicKey = tmpPublicKey;

        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new UnixTimestampJacksonModule());
        // Auto-detection of fields, getters, setters and creators is turned off, so only
        // explicitly annotated members of License are mapped; unknown JSON properties are ignored.
        mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));

        boolean fileExists = false;
        try {
            URL location = LicenseUtils.class.getProtectionDomain().getCodeSource().getLocation();
            // Debug is on when a file named milm.debug sits beside the jar or classes directory
            // this class was loaded from; any failure resolving that location leaves it off.
            fileExists = Files.exists(new File(location.toURI()).toPath().resolveSibling("milm.debug"));
        } catch (Throwable throwable) {
        }
        debug = fileExists;

        // Line length 64 with an empty separator yields unbroken Base64 output, while the MIME
        // decoder skips line breaks and other characters outside the alphabet.
        encoder = Base64.getMimeEncoder(64, new byte[0]);
        decoder = Base64.getMimeDecoder();
    }

    public static boolean isDebug() {
        // MI_LICENSE_DEBUG must hold its own name to enable debug, and the value
        // MI_LICENSE_DEBUG_FULL enables it too through isFullDebug.
        return debug || "MI_LICENSE_DEBUG".equals(System.getenv().get("MI_LICENSE_DEBUG")) || isFullDebug();
    }

    static boolean isFullDebug() {
        return "MI_LICENSE_DEBUG_FULL".equals(System.getenv().get("MI_LICENSE_DEBUG"));
    }

    static boolean useSystemCa() {
        return System.getenv().containsKey("MI_USE_SYSTEM_CA");
    }

    static String getCustomCa() {
        return System.getenv().get("MI_CUSTOM_CA");
    }

    public static boolean isStackTraceReported() {
        return "MI_REPORT_STACK_TRACE".equals(System.getenv().get("MI_REPORT_STACK_TRACE"));
    }

    static boolean isCacheResetRequested() {
        return System.getenv().containsKey("MI_RESET_LICENSE_CACHE");
    }


    private static final boolean debug;

    static final Base64.Encoder encoder;
    static final Base64.Decoder decoder;

    static String normalizePem(String license) {
        // For example, an armour header line, then " I.ab" and "cd " with carriage returns, then a
        // footer line, joins to "I.abcd"; quotes are removed anywhere in the text, not only at the
        // ends.
        license = license.replaceAll("[\r\"]", "");

        StringBuilder sb = new StringBuilder();
        for (String s : license.split("\n")) {
            s = s.trim();
            if (s.length() == 0 || s.startsWith("-----"))
                continue;
            sb.append(s);
        }
        return sb.toString();
    }

    private static LicenseResult<License> parseAndVerify(String data, PublicKey verifyKey) {
        final String s = normalizePem(data);
        // Requires at least 256 normalized characters and the "I." prefix before any decoding.
        if (s.length() < 256 || s.charAt(0) != 'I' || s.charAt(1) != '.')
            return LicenseErrorType.Malformed.asErrorOr();

        // The payload runs from after "I." to the next dot, and the signature follows the last
        // dot; when only one such dot exists, both indexes point at it.
        int f = s.lastIndexOf('.');
        int sec = s.indexOf('.', 2);

        if (f < 0 || sec < 0)
            return LicenseErrorType.Malformed.asErrorOr();

        byte[] payloadBytes = decoder.decode(s.substring(2, sec));
        byte[] signature = decoder.decode(s.substring(f + 1));

        try {
            // The decoded signature must be exactly 256 bytes and the payload at least 5 bytes.
            if (signature.length != 256)
                return LicenseErrorType.Malformed.asErrorOr();

            if (payloadBytes.length < 5)
                return LicenseErrorType.Malformed.asErrorOr();

            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initVerify(verifyKey);
            sign.update(payloadBytes);

            // A signature that fails to verify is reported as Malformed, the same as a badly
            // structured string.
            if (!sign.verify(signature)) {
                return LicenseErrorType.Malformed.asErrorOr();
            }

            License license = LicenseUtils.mapper.readValue(payloadBytes, License.class);
            // Storing the normalized string lets LicenseKey.hash fingerprint identical text
            // however the input was wrapped.
            license.setFormatted(s);
            return new LicenseResult<>(license);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException e) {
            return LicenseErrorType.UnknownError.asErrorOr();
        }
    }

    public static LicenseResult<License> parse(String data) {
        return parseAndVerify(data, publicKey);
    }
}
