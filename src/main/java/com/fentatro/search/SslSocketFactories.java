/*
 * Builds one process-wide SSLSocketFactory that decides which certificate authorities HTTPS
 * connections trust, based on connection settings. getFactory tries, in order, a CA file named in
 * the settings, the JVM default factory when the settings ask for the system CA, and a PKCS12
 * trust store embedded in the class as Base64 text. The file and embedded paths both reduce their
 * source to one X.509 trust manager and hand it to a shared helper that builds a TLS context. The
 * chosen factory is stored in a volatile field under a lock, so only the first successful call
 * builds it. If the embedded store fails, the code falls back to the system default; if the CA
 * file fails, the exception propagates and nothing is cached.
 */
package com.fentatro.search;

import com.fentatro.cli.AbstractPresetBundleRaw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides a cached SSL socket factory for one of several CA configurations:
 * custom CA file, system store, or an embedded trust store.
 * The factory is created once and then reused.
 */
public final class SslSocketFactories {

    /**
     * Monitor for the double-checked initialization in getFactory; it is used only there.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so a thread that sees a non-null value on the unlocked first check also sees the
     * fully built factory. Null means not yet built, including after a failed custom-CA attempt,
     * so the next call tries again.
     */
    private static volatile SSLSocketFactory cachedFactory = null;

    /**
     * Creates an SSL socket factory using a custom CA certificate read from a file.
     * @param caFilePath path to the file containing the CA certificate
     * @return configured SSL socket factory
     */
    private static SSLSocketFactory createFromCaFile(String caFilePath) {
        // try-with-resources closes the file stream once the trust manager has been read, whether
        // reading succeeds or fails. The reader uses the platform default charset.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(caFilePath))))) {
            X509TrustManager trustManager = AbstractPresetBundleRaw.Certificates.readTrustManager(r);
            // The trust manager is built from the file alone, so only the CAs it contains are
            // trusted, not the system store.
            return createFactoryFromTrustManager(trustManager);
        } catch (Throwable t) {
            // Any failure, such as a missing file, an unreadable certificate or a TLS setup error,
            // is wrapped with this message. getFactory does not catch it, so the caller sees it
            // and the cache stays empty.
            throw new RuntimeException("While trying to use custom CA.", t);
        }
    }

    /**
     * Creates an SSL socket factory using the system's default trust store.
     * @return system default SSL socket factory
     */
    private static SSLSocketFactory createSystemFactory() {
        try {
            // The JVM default factory, which uses the default trust store and any system
            // properties that configure it.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        } catch (Throwable t) {
            throw new RuntimeException("While trying to use system CA.", t);
        }
    }

    /**
     * Creates an SSL socket factory using the embedded PKCS12 trust store.
     * Used when neither a custom CA nor the system CA is configured.
     * @return SSL socket factory with embedded CA, or system default if loading fails
     */
    private static SSLSocketFactory createEmbeddedFactory() {
        try {
            // The whole PKCS12 store is decoded from this literal on each call. A decoding error
            // lands in the catch below and triggers the system fallback.
            byte[] jksData = Base64.getDecoder().decode("MIITHgIBAzCCEtcGCSqGSIb3DQEHAaCCEsgEghLEMIISwDCCErwGCSqGSIb3DQEHBqCCEq0wghKpAgEAMIISogYJKoZIhvcNAQcBMCkGCiqGSIb3DQEMAQYwGwQUaEC8By4sHoD8tJTcwL7tVRTRWy8CAwDDUICCEmhGy4ToofZ98agGApm+HxIU6tZRc2V5icOsNqdv5Sa4dLS0r8tqhZHBHgq8NmjH3wcm/frPAH72ta/VRtcLRfec9qDsmwmaq/Cbkw9AUWWo4+4WGLdYyZ3PjhXZQIIV+Te8m01grmSqqK8hy2WPVypgVBi9497e0UpkwbXYOCEWiGfb5iokQeYDRz9sHJgoT8yCxjZ41y6LH8C3TwfMtNQd5jVxhM9IdIMkT0DbzuRqbUxHSW4Bsv49OPdDQNb4rxsBhUJeEbfH/syoNH2fDCvtat26Iy/XYPtjQfTwEdMhUqbTJIeStn1nN8lVHTLN3jb4R//hUhM6d8+FGzfNHGto97Nh2VU3J2A85fetmIJSPZ8UGupFA8toLgHcxbjFL1JfM7/dgRSBGfn4o75ZGcPRm9WIDz8GatUCIjEXEAJGKmb6Y52D5K+b4Sb9tzyfvvHBBBRMvLZb5xr1uvqBjFmZxAr++kb33tyRIvCYdxoGtOZKCcapwekL7gZumMxhoTfWlQCAeunOJce2wMJJTVVp7lqGvZh5SiugbwXg3YJ8KjDTabuE3SNV12ycA+DTyifMDKAPauoByJoFa/F5P45pGKRQEMBYGvq/ezdHSVMMsXSdYh7ZJms1ekZqAf8qacJkk1uiXTS7KE2DcarXMospEsjOiA/ip7mWqdQ3mK0K4vRZTMeLOsD5CebWF9ZDE3468o3RrkvjztcmbTf0No0+M1slt4k4FXFiggLyomElVf4oIIcCKBHxCo0uynvoNkVBiJ0rWpNPe8cI+Zc6yaoTv2A5CF9WgKW0uaoi7lBR3dn/lwN8fVdnj5EWHVj5sSW1NCY2pHCUYmeDkdIWC4mDutJ/YIk4uSLCQ+2P63ZkbGkMv2TseCcNxii+R1qszAkYUdeScMNxpSff1KpQExehD0n4Nyqcb6jZq5EMPeo5rOujmNp1ldtTCQbuFV6nELp9FY1WXAIHTyGlStTryB5AjzEQ48gPsEZ9IzlS2SLGjRqdgtvtC3Y/CKqOdZVT3odwBeuHwfeJUUG9DHqVOOHm5W0vYpxkXKhdxl/DWsfw94Re+upQpc4a8F2linTFjkZfVPmdCGCKNV3E9q/EapECvQy7v2lkeoTQtFmBwYqgd2Yzu2ekv5Z8hZkQ3nKRnKW/Dn0waf7HszmY5ZgoLDuO5PpQ6/LE9IYCTztIu3ejv4SwhpZBvrYBxJ9uK9rOCKMXDyjmKSMEBYwBo/xsuo1rd22i6/ylG9fyy5e95GMw1r1KZKF3iYU5+5pocBr4gcD8hN29po7MJn1ul85Dw2qZfHKCTwNR/1n+ST8ZD56W4tu8d6XvorvQv+2twsK1fCPPBAFhlYi70ahvUI+1BF7fQHFpFZ8T41NXQk+Z+xeVpWlCfOYVtZ2zC157fDwno3vk530+99t50R9rd8XWp9/cC7zU0We0gf+hcim+k1w/esu/025Q2OAxosgKHnpPcxTpRuwC00eiPBPy5S6y3E97gNdsNkoD2bAgARnwg8FnC2W36lFpCMyjwncq3awxlL0f3qSfo6PU8nO6hCsib7cXRJdCxbl/aYRhgFM959HGERW2AnUIUwrUBApGAErLHpOrXFbqYqRxLer8DMZOHdfAHFJ3HtnxT4v6B3MhqOB5F2gHPpYf73A7zggoXv7wD5uEFXnV7KAiBPe93WrLZ7OrI/TiCisnN7K9NJLugO50Stt3JrAyNnZ0Hprdiow1tsDHJ9GSoZhaU6Tuh5PQfQQbNs5E2bzUdeLnP1Qgtodb8CsubA9OIU6VcFNtWOtb/8TzzEEs19P826R18abpS7it3GBL6joz4zFhuwvTtDxelVgnHnvyLlbk4eVhWxpsIeRx4Xqyu4/vt3BU1+gIwOVlQuYvTu2ftG9obS1/jA2M+ZxR4fZh+jn3i7BKXB3yh1qI+Lzn0sMo6E05+s5hs2uzqe2GwCdVNIBIDYudBouE7N8eL1e5MO9HUVFG5qG66wZ57gOE7hRPfIUfsJEgTTaJXmjjTuHbkrzk9g/S1tn/DcKKWB0GtPzRp0t16q0hdaJcXsr+o5jJEueSy8lCkofsuniULkwmWXnWutTO87TC9X3QtI8wORsg1drseOotWsl4DQhObr+ohIhO47+n8fUE/wy2ZfqqWu269AVz4qbe/rAjmVWehEkMqg2S9ZNhzkPPCywACzuDOBHTyyUQa7nh+gq9pJJjltaN8s2Vchy/24kXoN7pHJ65HdyZmXxqaYGUJhG/1SbFNLjtka/gbxifrRXXvb6JHwhzb7d5Wwl16ndSZMxcsyXzBKWyD/sTtggbIWBBeJrS0rCcFKyRW5TDRhgAXFpze41P4VsjOtcJwDz4LLixu2/H4ZYoKps3TB9dAYT4VUWQ6Ia7OyJXaWNLdj24rHsOjo77uTaMvbCWqEH5T3Z3FYhORJinrqCjOjdt+t9V7MWwy3+LbcR3sFFZRuIRvIO1Qzl3gk1dcyxpDNfYB77LhIhKkaP3VcG4kr4mCwKWduAxTGqHI52bmrRoNceiy2mr9d4x0+tCcIPxdrdMc51S1vvRpWqIGLfIiYzEZG0ue53NZmO4LiUgRNSmBNQwa+DLh96Lmu6A5Mi3lSgdfRNrfBnPmLkhk1nY+WN24xCIRYxuw4+ciDDwOw9yg2Ezlbado/QrTBQDSdINFkcl3oGvG3PXk2GFqvy2DlemeFCye7fzBLv97qfDmQMkAuD9oiUwx/vAOpyr9yXfUm+vQlPCQnX2h+Cbrb7b6dlbDVmelbICissC2J5lBag3vijPCNv35E7v/9jnbdLnW8vRzasOkV1eXayIO4v06w8WSQvNNdzPGOP3fGdxOHhixhHxxy/VBYji8ocdEZ8gV6qPXF11oWLqzyqD4Bfuv6Q4kKnPNHJ5XHmz9nyxsuwYfhOARhPExC2xaYikOs4tJ0aJ2fXhhbrP6UE7Ie53nvJqVUQF6nD54PU6FXAMfMvv7UReGHt+vkwbiclQX9CSq/OtVbRVN2gXygJb7UDDZ1Y0YBlPjO8eCHM1mqCmvhY7Yi9LquXrYv2Y3OBTumZxcEqkcZgjE0qqnHjYc0GPPJPgV/RoXqJob/shPDtOdRJ5+YEtDC8/EHlfLRTkdEiXljjJjKPTiVxRkKqgY/8zDJAqlcfAQ3lDpJEwQKag3Qxf6aBdR6EphdhNKVwKkHggzNRGXCfPhU2uBElUNkl6H0UVB6zDupO6ExhaKKACUUiNR6KzZoaxEE6zrgOgYz958hlQeSKuzW4UfvVdIufSAhCUihCvBCN/6V1n8egUWRDnIghonnAPSmFndtGZ7IUoP6A7/NlKG0pGPO0G8Y/3o5CYo5skyA0u7HMjYgYY2vrUGemxgsZ19bD6IZpJup2vUhPcvYkqHUXS6xYgD5rSiUqKD+WQlUHMf0O63AT/MOyWnoCXp2YbV/vEVm/uS97cmNlV2o7Tu4Dh44Q89eECYnN/T3Tx8/NsCGXRNHslO5stj8IwfUiXgYTADTKcPZh4zKRcLO2KZ0KbWSAN2o77cQIdmDQ5zIZKG1laOywdFzrrgfPO/YZlmvI2SFaGaXjzTEOoD+f6G/7Lnfx/ajiPR3Bl6ZqOyXGLEejZy7LWuLvvmZ4WbiYcLnDsPFRPXCa4YzWwqGfF36x0aOdgCy3bX0vZaCA1ZWSN46xmDGWp6h1DHPv7qe4ad0tPGl9m8BKK9miG4GttIxeyF68+BDF7W5rvBeCbqpKvHxbIsvnxplC1xoIfjGdt4eC1sC74vRqin0FSZA9BSGNMteUnsJPmXNvs8BZuX1DrmBbqZ2IDA1aNOdQYp7usvfaKX17/HU/5vTDI7ZUWq3rLZM7d2yGPMyUcAFFFhyWI6gwlwhgmcCKf1c+Q+GKK23sOd4pt0Fg+uu+VqpKqqRA86ak9lIguZ6ijy7sHdfgC+Nhi88FFoUvLInuPcBneMlnpvvfb1fz8iO2hVjCYwoTuiDbQHX6IOnVNZ/QutP2X7UdenoaQQe6FR0qrR6QRA6NM2Jq/635Bi8CgYVMu3+Mll26dmYMmelRqm6M0ao5IZ0oB64kDuSQPXiTfgXYZUIMtGcknKa2qkhAHLQeCSqnkt1aPoBAUnH7fVg+e0oDGfGuS0C/ck+VqqT9pr7Aic1Qkbl3MvxlxB5001UJBPVG1IBRcAXkaDhiX4BgGTSMHqdz/JG5KiPtxgWTK4tonHvmA1/yuXs8bJLl/XoFHbkondnEd6LeyZDIfglLygXFi4RdYhY/Etu4QdTrrIlwr9kel/qlx8jKX0R5M8Co2+nqRAz1Ontz2HSvenlotoZtE/x0BWU7waZbrbz/72mX+1BV+4iTxV6q+5FvfBxdp60OcacHH+SB714Lu1AyAA4xtfNmnE8hVnYx2IolJqrZliMAbh7RUYCeyHk4BFX4arW8nVU39bHnVNwpey/vdM05VwVH22SF0UaNvyqApD7dJgiI8zjHsLQWWDiwgAFfHK9hvXjx2SwYShy7HR7A0HXjVnC7sh+gU0T90L+ltUFcN8FUiDMQqJvzJ3Db4+1uUi5VY0L7ha8/A/9c/i62Kx5X+i3WSuFyBWuKCSHdQNj1kKaQjSxSFJe/UuaVhNU8n7BxQcc2eZbihu8M9d/7bTvHhbDjOpKMM3+Ompeou7EF/E2K3Q+ntQqwoyHDnRtK26LnXfd9kGLhLmi3wGzzrq4njLdQ/V98N1sqMZC9F6LXk65YzZuLMzjbQvbwITImlpvIMdZ8+Za0c+U5XPqchwLl2z6ktJ0X1QkqfGh0VbKGemDHRBRo3/IhLya646yUtrIKYwRAVfojSxR+pDLo6g+Qu6I5CpgztcNU7tudfZfPMJ2QPqCFOpwTjt3TOgK/pVBg9bUPtO5KeGsTC9Ht95gZ0xFZ7WWxr5F0fWJAuCsxFoVNpkHJVkXSOUUDSMJGQC8CFFzT1J1thHC8Mv/MeZZSN5yOyZw0Z/KD/NJa5wXdNUjusczN8VwZQD+zDSjutiThcY3Or+/GPqjfbQXsAWriQTkEAGTv2bNz4F9HO1z3/UHf/nFoL23dvXjxtEJ7R32OdxpnDAWHIF/cCJBZhiSOSoU4Un23A4tR7iUn4zf8Qs1vzEfEoWESwbpCfKS6swvESfq5Ptj89Dh6UBz8Bc56LBJjPR64eIZCzUeC2u4j2mrdlnjTrj6WDKZW3UhjEZz+MXZ17sDQI/ZUYREnlU1iopp1+VAcWndQUFZ+qUsLH+ujKuDyl9olM/LNmhuC2nd5nLSgScP1tKA7yrkvilKb+t0R2Wgaeai8PQ7h/lc3iHmZ/olLMbVqYk3vDm8G2nVprG4nKW33rnleXqM5DUIEnfqpGNfqTmolbOU9zE4dKNlIKUpBSuqW0rCdFEjrwHdSNskYs1mOOc9Lm+/IpK5DP/XMoZPJ6uLGoHcB1mBbd8f9md1JmiCzxARDi6irma0S+CRR4B7jSaMpa7TNijJmR9nuukf2HY3/8w6FKitl8FqawCjLjO5EDkYGXYa7ONyRHT5L2Yea8rYaj4wj+RiZEqoN9Cyb0Pe8vT9yob965+vIfTKVSKgGNNZhQPK/ArocOqm2nfCE1ljLEWpeXjP/9ocdhFoX+8RmayRn5XNxy2IY0AQBVPvtw5KaP2sLW8lJ++u6QRwdSH8m4PL0FhCNsfWHXfvED+JTugzzcNTrKsI3UdbGDQn6FPJajQABhvMZuf1Dk93tRQLpYDjeehI5IgNc7qojC3ynMOuR9estPRNrzNBYW6ZudIYZjHE5vTw1oTw69OGPBr29Pq76z+uhBXWVl/H0LeAItf9XRrV0b4i6q7+nVdtOcnQYMew/vYF24WMRrAZG0+raCxSgcIA5XIfPHKIz8W1XfBQ2VwTQu223xHW537WMNHtJ3s+8sCMigxj0FywnZrPqsJWMWNgQbnCUD7UWDEb7zvna5YUChRAyPIl3lvPsNU7NQ6biBY3M37NEDmchk/EC/Inots6Vo+tNpyulMojX4caHzDd6YBlHvA28nwVBMx2HyFZfVa6Sk8Nj9BSwcJo3JYfiWrdv8geatjxuL3JPhfH+dJyNvYyuW2AR53I1eea9Lw3NT1KRjoodKmyHqXI19REoWPV3YMfVPjNRdv3njQYVbUrcFh6ChZyS/5NM5aAPeWywXcsEecR9IUdNQeLQhlsR6LiybpYt6zl4NGvuiMjuLRRiPi8TLQtFPCikVLhryZwJI989iHJIO9oN3iI/y9a1PyGbEPpRvuoQn8TR06XBqtUZ2/mWahP8TdjS5zwP/qXYbnUR5j+lywqMmNwBeHBb0lY2z8jA+MCEwCQYFKw4DAhoFAAQUKfX7kuv6+/RVsjR7pxnY2zAFMCoEFP5z6nDpF1exyjtk7S/9vOzlkFqSAgMBhqA=");

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // An exception here, from malformed data or a password mismatch, also falls through to
            // the system factory.
            ks.load(new ByteArrayInputStream(jksData), "<truststore-password>".toCharArray());

            // PKIX trust manager whose trust anchors are the certificate entries of the embedded
            // store loaded just above.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ks);

            // The last X.509 trust manager found is used
            X509TrustManager x509Tm = null;
            // The loop does not break, so if several X.509 managers were returned, the last one
            // would be used.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509Tm = (X509TrustManager) tm;
                }
            }

            // Shares the same TLS context construction as the custom-CA path.
            return createFactoryFromTrustManager(x509Tm);
        } catch (Throwable ignored) {
            // The failure is printed only in debug mode; otherwise it is silent and the system
            // factory is used.
            if (ConnectionSettings.isDebug()) {
                ignored.printStackTrace();
            }
            // Any error on the embedded path still yields a usable factory here. If this call
            // throws as well, its RuntimeException leaves the method.
            return createSystemFactory();
        }
    }

    /**
     * Builds an SSL socket factory from the given X.509 trust manager.
     * @param tm trust manager for server certificate validation
     * @return configured SSL socket factory
     */
    private static SSLSocketFactory createFactoryFromTrustManager(X509TrustManager tm) throws GeneralSecurityException {
        // The "TLS" protocol name lets the provider negotiate its enabled TLS versions rather than
        // fixing one.
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered. A null SecureRandom selects the
        // default source. The given manager alone decides server trust.
        sc.init(null, new TrustManager[]{tm}, null);
        return sc.getSocketFactory();
    }

    /**
     * Returns the cached SSL socket factory, initializing it on first call.
     * Resolution order: custom CA, system CA, embedded CA.
     * Subsequent calls return the cached instance.
     * @return SSL socket factory for this run
     */
    public static SSLSocketFactory getFactory() {
        // Unlocked fast path: once the cache is set, calls read the volatile field and never take
        // the lock.
        if (cachedFactory == null) {
            synchronized (lock) {
                // Checked again under the lock, because another thread may have finished
                // initialization while this one waited.
                if (cachedFactory == null) {
                    String caFile = ConnectionSettings.customCa();
                    // When a CA file is configured, it takes precedence. createFromCaFile either
                    // returns a factory or throws, so the system and embedded branches are not
                    // reached for that call.
                    if (caFile != null)
                        cachedFactory = createFromCaFile(caFile);
                    // Each branch runs only while nothing has been chosen yet. For example, with
                    // no CA file and the system-CA setting true, the system factory is stored and
                    // the embedded store is never loaded.
                    if (cachedFactory == null && ConnectionSettings.useSystemCa())
                        cachedFactory = createSystemFactory();
                    // Last resort. createEmbeddedFactory falls back to the system factory itself,
                    // so this assignment is non-null unless that fallback throws.
                    if (cachedFactory == null)
                        cachedFactory = createEmbeddedFactory();
                }
            }
        }
        // Reads the volatile field after initialization. The same instance is returned for the
        // rest of the run, so later changes to the settings have no effect.
        return cachedFactory;
    }

}
