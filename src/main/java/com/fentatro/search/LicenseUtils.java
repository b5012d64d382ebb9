/*
 * Shared license helpers: switches read from the environment, removal of PEM armor, and
 * signature-checked parsing of license strings into License objects. The static block builds the
 * RSA public key from an embedded X.509 string. It also builds an ObjectMapper that ignores
 * unknown JSON fields and auto-detects no fields, getters, setters or creators, plus the MIME
 * Base64 codecs. Debug is switched on when a file named milm.debug sits beside the code location.
 * parseLicense is the entry point HttpLicenseResolver uses: it strips the armor, checks the layout
 * and the signature, then maps the JSON payload.
 */
package com.fentatro.search;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fentatro.milm.License;
import com.fentatro.milm.LicenseErrorType;
import com.fentatro.milm.UnixTimestampJacksonModule;

import java.io.File;
import java.io.IOException;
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
    public static final ObjectMapper objectMapper;
    private static final boolean debugEnabled;
    static final Base64.Encoder mimeEncoder;
    static final Base64.Decoder mimeDecoder;

    /**
     * Debug is on if the marker file exists, if MI_LICENSE_DEBUG holds its own name, or if it
     * holds MI_LICENSE_DEBUG_FULL.
     */
    public static boolean isDebug() {
        return debugEnabled || "MI_LICENSE_DEBUG".equals(System.getenv().get("MI_LICENSE_DEBUG")) || isDebugFull();
    }

    static boolean isDebugFull() {
        return "MI_LICENSE_DEBUG_FULL".equals(System.getenv().get("MI_LICENSE_DEBUG"));
    }

    /**
     * @return true if MI_USE_SYSTEM_CA env variable presents and false otherwise
     */
    static boolean useSystemCa() {
        return System.getenv().containsKey("MI_USE_SYSTEM_CA");
    }

    /**
     * Path to the custom ca.
     *
     * @return String or null.
     */
    static String customCa() {
        return System.getenv().get("MI_CUSTOM_CA");
    }

    public static boolean isReportStackTrace() {
        // Only the exact value MI_REPORT_STACK_TRACE counts; any other value, or no variable at
        // all, gives false.
        return "MI_REPORT_STACK_TRACE".equals(System.getenv().get("MI_REPORT_STACK_TRACE"));
    }


    /**
     * @return true if MI_RESET_LICENSE_CACHE env variable presents and false otherwise.
     */
    static boolean shouldResetLicenseCache() {
        return System.getenv().containsKey("MI_RESET_LICENSE_CACHE");
    }

    static String stripPemArmor(String string) {
        // Removes carriage returns and double quotes, then keeps each trimmed line that is not
        // blank and does not start with five dashes, joining them with no separator; a BEGIN line,
        // two body lines and an END line give the two body lines run together.
        String clear = string.replaceAll("[\r\"]", "");

        StringBuilder builder = new StringBuilder();
        String[] lines = clear.split("\n");
        int lineCount = lines.length;

        for(int i = 0; i < lineCount; ++i) {
            String s = lines[i];
            s = s.trim();
            if (s.length() != 0 && !s.startsWith("-----")) {
                builder.append(s);
            }
        }

        return builder.toString();
    }

    // Expected layout: "I.<base64 payload>...<base64 signature>" after the last dot
    private static LicenseResult<License> verifyLicense(String licenseString, PublicKey publicKey) {
        String stripped = stripPemArmor(licenseString);
        // 46 is the character code of '.'; at least 256 characters are required before any
        // decoding starts.
        if (stripped.length() >= 256 && stripped.charAt(0) == 'I' && stripped.charAt(1) == 46) {
            int dotLastIndex = stripped.lastIndexOf(46);
            // The payload ends at the first dot after the I. prefix and the signature follows the
            // last dot; when there is only one dot the two indexes are the same.
            int dot1Index = stripped.indexOf(46, 2);
            if (dotLastIndex >= 0 && dot1Index >= 0) {
                // The MIME decoder skips characters outside the Base64 alphabet, such as line
                // breaks, instead of rejecting them.
                byte[] jsonBytes = mimeDecoder.decode(stripped.substring(2, dot1Index));
                byte[] signBytes = mimeDecoder.decode(stripped.substring(dotLastIndex + 1));

                try {
                    // A signature must be exactly 256 bytes and the payload at least 5 bytes, and
                    // both are checked before any cryptographic work.
                    if (signBytes.length != 256) {
                        return LicenseErrorType.Malformed.asErrorOr();
                    } else if (jsonBytes.length < 5) {
                        return LicenseErrorType.Malformed.asErrorOr();
                    } else {
                        Signature sig = Signature.getInstance("SHA256withRSA");
                        sig.initVerify(publicKey);
                        sig.update(jsonBytes);
                        // The signature covers the decoded JSON bytes, not their Base64 text.
                        if (!sig.verify(signBytes)) {
                            return LicenseErrorType.Malformed.asErrorOr();
                        } else {
                            License license = objectMapper.readValue(jsonBytes, License.class);
                            // Keeps the whole stripped string on the license as its formatted
                            // form.
                            license.setFormatted(stripped);
                            return new LicenseResult<>(license);
                        }
                    }
                } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IOException e) {
                    return LicenseErrorType.UnknownError.asErrorOr();
                }
            } else {
                return LicenseErrorType.Malformed.asErrorOr();
            }
        } else {
            return LicenseErrorType.Malformed.asErrorOr();
        }
    }

    public static LicenseResult<License> parseLicense(String licenseString) {
        return verifyLicense(licenseString, publicKey);
    }

    static {
        String keyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3rnTX3kxVtF57ORcDO2FwWPQ0p5OfUnnE87NTETLyLj8cFLr6OHkuVXi36ki5nGt4XfRvuRx199x7vxDw8shTGbtjAMW1u6+2leVqCw9MChrhvO1gFHmTGsk3CA1RK+1DHnNHc08v+XuRsHWIWSyXk/j8Ievj+IXKshXjK4XCPIMoV/2X1fu80eoBf9vMgWWfVNVIaC7tUJtYCgYLrZRuF5Dnj7UTNUgmR90oVd2thXlbytQV5tOrqvPiy6SydM9CtJvWgVm9WvXLBVj+8viuZuQd5Q5YFF6KRKK4rJg35lt/xgVMVzc4xnMJ9ZY5M2oKEswc4HOnFH6l5080580dwIDAQAB";
        // If building the key throws, this stays null and so does publicKey.
        PublicKey publicKeyValue = null;

        try {
            byte[] pubKeyBytes = Base64.getDecoder().decode(keyString);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKeyValue = kf.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        }

        publicKey = publicKeyValue;
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.registerModule(new UnixTimestampJacksonModule());
        // With every kind of auto-detection set to NONE, mapping depends only on what License
        // declares through annotations.
        objectMapper.setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.NONE).withIsGetterVisibility(JsonAutoDetect.Visibility.NONE).withGetterVisibility(JsonAutoDetect.Visibility.NONE).withSetterVisibility(JsonAutoDetect.Visibility.NONE).withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        boolean debugFileExists = false;

        try {
            // Resolves the jar or class directory this class was loaded from and looks for
            // milm.debug beside it; any failure, such as a missing code source, leaves debug off.
            debugFileExists = Files.exists((new File(LicenseUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI())).toPath().resolveSibling("milm.debug"));
        } catch (Throwable e) {
        }

        debugEnabled = debugFileExists;
        // The encoder writes 64-character lines with an empty separator, so its output contains no
        // line breaks.
        mimeEncoder = Base64.getMimeEncoder(64, new byte[0]);
        mimeDecoder = Base64.getMimeDecoder();
    }
}
