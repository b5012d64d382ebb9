/*
 * Abstract class form of LocalProviderFactory, extended by factories such as
 * FixedLocalProviderFactory.
 */
package com.fentatro.qc

abstract class ProviderFactory<T>: LocalProviderFactory<T>
