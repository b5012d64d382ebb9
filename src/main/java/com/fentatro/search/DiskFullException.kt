/*
 * Unchecked exception with a fixed message for a full device.
 */
package com.fentatro.search

class DiskFullException : RuntimeException("No space left on device")
