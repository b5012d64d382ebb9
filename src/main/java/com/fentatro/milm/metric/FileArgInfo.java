/*
 * Describes one file argument for metrics by its argument position, a rounded size, a flag for
 * non-regular files, and salted hashes of its content and real path instead of the raw values.
 * Short JSON keys keep the payload compact, and the Lombok builder is also the builder Jackson
 * uses to deserialize.
 */
package com.fentatro.milm.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fentatro.search.HashUtils;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.PackagePrivate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

@Value
@Builder(buildMethodName = "build")
@JsonDeserialize(builder = FileArgInfo.FileArgInfoBuilder.class)
public class FileArgInfo {
    @JsonProperty("i")
    @PackagePrivate
    int index;
    @JsonProperty("s")
    @PackagePrivate
    long size;
    @JsonProperty("sp")
    @PackagePrivate
    boolean isSpecialFile;

    @JsonProperty("ch")
    @PackagePrivate
    String contentHash;
    @JsonProperty("nh")
    @PackagePrivate
    String nameHash;

    public static FileArgInfo fromPath(int index, String path, String salt) {
        try {
            Path realPath;
            if (!Files.exists((realPath = Paths.get(path).toRealPath())))
                return null;
            FileArgInfoBuilder builder = builder();
            builder.index(index);
            // Rounds to the nearest million bytes: 1,499,999 becomes 1,000,000, 1,500,000 becomes
            // 2,000,000, and anything under 500,000 becomes 0.
            builder.size((Files.size(realPath) + 500_000) / 1_000_000 * 1_000_000);
            // Directories and other non-regular files get only the index, size and special flag,
            // and both hashes stay null.
            if (!Files.isRegularFile((realPath))) {
                builder.isSpecialFile(true);
                return builder.build();
            }

            builder.contentHash(HashUtils.hashFile(realPath, salt));

            // The name hash is MD5 over the salt bytes followed by the resolved path,
            // Base64-encoded, so the same path and salt always give the same value.
            MessageDigest isMessageDigest = MessageDigest.getInstance("MD5");
            isMessageDigest.update(salt.getBytes(StandardCharsets.UTF_8));
            isMessageDigest.update(realPath.toString().getBytes(StandardCharsets.UTF_8));
            builder.nameHash(Base64.getEncoder().encodeToString(isMessageDigest.digest()));

            return builder.build();
        } catch (Throwable e) {
            return null;
        }
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class FileArgInfoBuilder {
        /* AUTO GENERATED */
    }

}
