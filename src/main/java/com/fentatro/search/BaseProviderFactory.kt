/*
 * Abstract base with no members of its own; ConstantProviderFactory extends it.
 */
package com.fentatro.search

abstract class BaseProviderFactory<T> : LocalProviderFactory<T>
