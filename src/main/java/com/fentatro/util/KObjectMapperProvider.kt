/*
 * Supplies the shared provider base class with the mapper that JsonSupport.createObjectMapper
 * builds.
 */
package com.fentatro.util

import com.fentatro.primitivio.ObjectMapperProvider
import com.fentatro.search.JsonSupport

class KObjectMapperProvider : ObjectMapperProvider(JsonSupport.createObjectMapper())
