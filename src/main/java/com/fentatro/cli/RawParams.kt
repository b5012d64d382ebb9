package com.fentatro.cli

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** One section of a raw preset bundle, as written in the presets file; [value] is the resolved form. */
sealed interface RawParams<T> {
    val value: T
}

/** A section holding one parameter object. */
class SingleRawParams<T> @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue override val value: T
) : RawParams<T>

/** A section holding a list of parameter objects. */
class ListRawParams<T> @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue override val value: List<T>
) : RawParams<List<T>>
