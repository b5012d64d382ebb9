package com.fentatro.primitivio

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Names, in an annotation, the Jackson mapper with which a class is written as JSON in binary
 * streams (see com.fentatro.search.DataClass). Subclasses need a no-argument constructor.
 */
abstract class ObjectMapperProvider(val objectMapper: ObjectMapper)
