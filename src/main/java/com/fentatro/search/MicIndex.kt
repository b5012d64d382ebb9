package com.fentatro.search

/**
 * State of a container stream where its record data begins: the objects the header registered as
 * known (see [MicDataOutput.putKnownObject]). Every record block is read and written with them.
 */
class MicIndex(val knownObjects: List<Any>) {
    /** Settings for temporary files of these records: the same known objects on both sides. */
    fun cacheConfig(): CacheConfig = CacheConfig(knownObjects)
}

/** The index of the data that follows what this input has read so far; reads no bytes. */
fun MicDataInput.readIndex(): MicIndex = MicIndex(knownObjects.toList())
