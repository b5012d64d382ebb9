/*
 * Immutable metric event recording how a run started: client and application identifiers, the
 * subcommand, a hardware fingerprint, JVM, OS and charset descriptions, and the file arguments. It
 * is created only through its builder, either by builder() or by Jackson through
 * MetricEventStartBuilderImpl, whose build() hands the builder to the protected constructor. The
 * seven string fields are required: each builder setter rejects null, and the constructor checks
 * them again, so a field that was never set fails at build(). File arguments accumulate in a
 * mutable list inside the builder and are frozen into an unmodifiable list when the event is
 * built.
 */
package com.fentatro.milm.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = MetricEventStart.MetricEventStartBuilderImpl.class)
public final class MetricEventStart extends MetricEvent {
    /**
     * Client identifier.
     */
    @JsonProperty("client-id")
    final String clientId;
    /**
     * Application ID provided by the caller.
     */
    @JsonProperty("app-id")
    final String appId;
    /**
     * Called subcommand.
     */
    @JsonProperty("subcommand")
    final String subcommand;
    /**
     * Hardware fingerprint.
     */
    @JsonProperty("hw")
    final String hwFingerprint;
    /**
     * File arguments.
     */
    @JsonProperty("args")
    final List<FileArgInfo> fileArguments;
    /**
     * JVM info.
     */
    @JsonProperty("java")
    final String jvm;
    /**
     * OS info.
     */
    @JsonProperty("os")
    final String os;
    /**
     * Charset info.
     */
    @JsonProperty("charset")
    final String charset;

    /**
     * The checks run in field order: clientId, appId, subcommand, hwFingerprint, then jvm, os and
     * charset, so the exception names the first missing one; for example, a builder with only
     * clientId and os set fails on appId.
     */
    protected MetricEventStart(MetricEventStartBuilder<?, ?> builder) {
        super(builder);
        this.clientId = builder.clientId;
        if (clientId == null) throw new NullPointerException("clientId is marked non-null but is null");
        this.appId = builder.appId;
        if (appId == null) throw new NullPointerException("appId is marked non-null but is null");
        this.subcommand = builder.subcommand;
        if (subcommand == null) throw new NullPointerException("subcommand is marked non-null but is null");
        this.hwFingerprint = builder.hwFingerprint;
        if (hwFingerprint == null) throw new NullPointerException("hwFingerprint is marked non-null but is null");
        // immutable snapshot of the collected file arguments
        List<FileArgInfo> arguments;
        // A builder list that was never created and an empty one both give the shared empty list;
        // one element is wrapped in a singleton list and two or more are copied into a new
        // ArrayList, so later builder changes such as clearFileArguments or further fileArgument
        // calls never reach an event already built, and the builder can be reused.
        switch (builder.fileArguments == null ? 0 : builder.fileArguments.size()) {
            case 0:
                arguments = Collections.emptyList();
                break;
            case 1:
                arguments = Collections.singletonList(builder.fileArguments.get(0));
                break;
            default:
                arguments = Collections.unmodifiableList(new ArrayList<FileArgInfo>(builder.fileArguments));
                break;
        }
        // From here fileArguments is never null, and each branch yields a list that rejects
        // modification.
        this.fileArguments = arguments;
        this.jvm = builder.jvm;
        if (jvm == null) throw new NullPointerException("jvm is marked non-null but is null");
        this.os = builder.os;
        if (os == null) throw new NullPointerException("os is marked non-null but is null");
        this.charset = builder.charset;
        if (charset == null) throw new NullPointerException("charset is marked non-null but is null");
    }

    public static MetricEventStartBuilder<?, ?> builder() {
        return new MetricEventStartBuilderImpl();
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getSubcommand() {
        return subcommand;
    }

    public final String getHwFingerprint() {
        return hwFingerprint;
    }

    public final List<FileArgInfo> getFileArguments() {
        return fileArguments;
    }

    public final String getJvm() {
        return jvm;
    }

    public final String getOs() {
        return os;
    }

    public final String getCharset() {
        return charset;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricEventStart)) return false;
        MetricEventStart other = (MetricEventStart) o;
        // The class is final, so this holds for any MetricEventStart and only the superclass side
        // of the canEqual contract can make it fail.
        if (!other.canEqual(this)) return false;
        // The fields kept by MetricEvent must match as well before the fields declared here are
        // compared.
        if (!super.equals(o)) return false;
        String thisClientId = this.getClientId();
        String otherClientId = other.getClientId();
        if (thisClientId == null ? otherClientId != null : !thisClientId.equals(otherClientId)) return false;
        String thisAppId = this.getAppId();
        String otherAppId = other.getAppId();
        if (thisAppId == null ? otherAppId != null : !thisAppId.equals(otherAppId)) return false;
        String thisSubcommand = this.getSubcommand();
        String otherSubcommand = other.getSubcommand();
        if (thisSubcommand == null ? otherSubcommand != null : !thisSubcommand.equals(otherSubcommand)) return false;
        String thisHwFingerprint = this.getHwFingerprint();
        String otherHwFingerprint = other.getHwFingerprint();
        if (thisHwFingerprint == null ? otherHwFingerprint != null : !thisHwFingerprint.equals(otherHwFingerprint)) return false;
        List<FileArgInfo> thisFileArguments = this.getFileArguments();
        List<FileArgInfo> otherFileArguments = other.getFileArguments();
        // List.equals compares element by element in order, so arguments [a, b] and [b, a] make
        // two events unequal even with identical elements.
        if (thisFileArguments == null ? otherFileArguments != null : !thisFileArguments.equals(otherFileArguments)) return false;
        String thisJvm = this.getJvm();
        String otherJvm = other.getJvm();
        if (thisJvm == null ? otherJvm != null : !thisJvm.equals(otherJvm)) return false;
        String thisOs = this.getOs();
        String otherOs = other.getOs();
        if (thisOs == null ? otherOs != null : !thisOs.equals(otherOs)) return false;
        String thisCharset = this.getCharset();
        String otherCharset = other.getCharset();
        if (thisCharset == null ? otherCharset != null : !thisCharset.equals(otherCharset)) return false;
        return true;
    }

    @Override
    protected final boolean canEqual(Object o) {
        return o instanceof MetricEventStart;
    }

    @Override
    public final int hashCode() {
        final int PRIME = 59;
        // Mixes the same fields that equals compares, in the same order, with a null field
        // contributing 43, so equal events always produce equal hashes; both methods must change
        // together.
        int result = super.hashCode();
        String client = this.getClientId();
        result = result * PRIME + (client == null ? 43 : client.hashCode());
        String app = this.getAppId();
        result = result * PRIME + (app == null ? 43 : app.hashCode());
        String command = this.getSubcommand();
        result = result * PRIME + (command == null ? 43 : command.hashCode());
        String fingerprint = this.getHwFingerprint();
        result = result * PRIME + (fingerprint == null ? 43 : fingerprint.hashCode());
        List<FileArgInfo> arguments = this.getFileArguments();
        // List.hashCode depends on element order, matching the order-sensitive comparison in
        // equals.
        result = result * PRIME + (arguments == null ? 43 : arguments.hashCode());
        String java = this.getJvm();
        result = result * PRIME + (java == null ? 43 : java.hashCode());
        String system = this.getOs();
        result = result * PRIME + (system == null ? 43 : system.hashCode());
        String encoding = this.getCharset();
        result = result * PRIME + (encoding == null ? 43 : encoding.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "MetricEventStart(super=" + super.toString() + ", clientId=" + this.getClientId() + ", appId=" + this.getAppId() + ", subcommand=" + this.getSubcommand() + ", hwFingerprint=" + this.getHwFingerprint() + ", fileArguments=" + this.getFileArguments() + ", jvm=" + this.getJvm() + ", os=" + this.getOs() + ", charset=" + this.getCharset() + ")";
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class MetricEventStartBuilderImpl extends MetricEventStartBuilder<MetricEventStart, MetricEventStartBuilderImpl> {
        private MetricEventStartBuilderImpl() {
        }

        @Override
        protected final MetricEventStartBuilderImpl self() {
            return this;
        }

        @Override
        public final MetricEventStart build() {
            return new MetricEventStart(this);
        }
    }

    /**
     * B is the concrete builder type so setters chain without casts, and C is the built event
     * type. String fields start as null and stay null until set, and the argument list is created
     * lazily by the first add.
     */
    public static abstract class MetricEventStartBuilder<C extends MetricEventStart, B extends MetricEventStartBuilder<C, B>> extends MetricEvent.MetricEventBuilder<C, B> {
        private String clientId;
        private String appId;
        private String subcommand;
        private String hwFingerprint;
        private ArrayList<FileArgInfo> fileArguments;
        private String jvm;
        private String os;
        private String charset;

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        /**
         * Rejecting null here makes the failure surface at the call that passed it, rather than
         * later in build().
         */
        @JsonProperty("client-id")
        public B clientId(String clientId) {
            if (clientId == null) throw new NullPointerException("clientId is marked non-null but is null");
            this.clientId = clientId;
            return self();
        }

        @JsonProperty("app-id")
        public B appId(String appId) {
            if (appId == null) throw new NullPointerException("appId is marked non-null but is null");
            this.appId = appId;
            return self();
        }

        @JsonProperty("subcommand")
        public B subcommand(String subcommand) {
            if (subcommand == null) throw new NullPointerException("subcommand is marked non-null but is null");
            this.subcommand = subcommand;
            return self();
        }

        @JsonProperty("hw")
        public B hwFingerprint(String hwFingerprint) {
            if (hwFingerprint == null) throw new NullPointerException("hwFingerprint is marked non-null but is null");
            this.hwFingerprint = hwFingerprint;
            return self();
        }

        /**
         * Appends a single argument, creating the list on first use; the element itself is not
         * checked, so a null argument is stored as-is.
         */
        public B fileArgument(FileArgInfo fileArgument) {
            if (this.fileArguments == null) this.fileArguments = new ArrayList<FileArgInfo>();
            this.fileArguments.add(fileArgument);
            return self();
        }

        /**
         * Appends rather than replaces: calling with [a] and then [b] leaves [a, b], so call
         * clearFileArguments first to replace the list. Only the collection is checked for null,
         * not its elements; the JSON "args" array arrives through this method.
         */
        @JsonProperty("args")
        public B fileArguments(Collection<? extends FileArgInfo> fileArguments) {
            if (fileArguments == null) {
                throw new NullPointerException("fileArguments cannot be null");
            }
            if (this.fileArguments == null) this.fileArguments = new ArrayList<FileArgInfo>();
            this.fileArguments.addAll(fileArguments);
            return self();
        }

        /**
         * Empties the existing list but keeps it; if no argument was ever added there is nothing
         * to clear, and build() then yields an empty list either way.
         */
        public B clearFileArguments() {
            if (this.fileArguments != null) this.fileArguments.clear();
            return self();
        }

        @JsonProperty("java")
        public B jvm(String jvm) {
            if (jvm == null) throw new NullPointerException("jvm is marked non-null but is null");
            this.jvm = jvm;
            return self();
        }

        @JsonProperty("os")
        public B os(String os) {
            if (os == null) throw new NullPointerException("os is marked non-null but is null");
            this.os = os;
            return self();
        }

        @JsonProperty("charset")
        public B charset(String charset) {
            if (charset == null) throw new NullPointerException("charset is marked non-null but is null");
            this.charset = charset;
            return self();
        }

        /**
         * Prints the raw builder state, so it can be called before the required fields are set;
         * unset ones print as null.
         */
        @Override
        public String toString() {
            return "MetricEventStart.MetricEventStartBuilder(super=" + super.toString() + ", clientId=" + this.clientId + ", appId=" + this.appId + ", subcommand=" + this.subcommand + ", hwFingerprint=" + this.hwFingerprint + ", fileArguments=" + this.fileArguments + ", jvm=" + this.jvm + ", os=" + this.os + ", charset=" + this.charset + ")";
        }
    }
}
