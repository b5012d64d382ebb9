package com.fentatro.search

/** Connection switches for [HttpsConnector] and [SslSocketFactories], read from the environment as [LicenseUtils] reads them. */
object ConnectionSettings {
    /** Debug output, as for the licence code (`MI_LICENSE_DEBUG`). */
    @JvmStatic
    fun isDebug(): Boolean = LicenseUtils.isDebug()

    /** Path of a CA certificate file (PEM) to trust instead of the embedded store, from `MI_CUSTOM_CA`. */
    @JvmStatic
    fun customCa(): String? = LicenseUtils.customCa()

    /** True when `MI_USE_SYSTEM_CA` is set: trust the JVM's own CA store. */
    @JvmStatic
    fun useSystemCa(): Boolean = LicenseUtils.useSystemCa()
}
