package com.fentatro.cli

import com.fentatro.search.JsonSupport
import com.fentatro.search.ObjectOverrider
import com.fentatro.search.ParamsBundleFactories
import com.fentatro.search.ParamsBundleResolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ParamsOverridesTest {
    data class Inner(val a: Int = 1, val b: String = "x")
    data class Outer(val name: String = "n", val inner: Inner = Inner())

    private val resolver = object : ParamsBundleResolver<Outer> {
        override fun isExternalPreset(presetName: String) = presetName.startsWith("local:")
        override fun resolvePreset(name: String) = Outer(name = name)
    }

    @Test
    fun resolvesBaseThenMixinsAndPacksOnlyExternalPresets() {
        val bundle = AbstractPresetBundleRaw.applyMixins(
            listOf(Mixin { it.copy(name = it.name + "+m1") }, Mixin { it.copy(name = it.name + "+m2") }),
            AbstractPresetBundleRaw.resolveBase(resolver, ParamsBundleSpecBaseAddress("p"))
        )
        assertEquals("p+m1+m2", bundle.name)
        val local = ParamsBundleSpecBaseAddress<Outer>("local:f")
        assertEquals(ParamsBundleSpecBaseEmbedded(Outer("local:f")),
            AbstractPresetBundleRaw.pack(resolver, local, ParamsBundleFactories))
        val global = ParamsBundleSpecBaseAddress<Outer>("g")
        assertEquals(global, AbstractPresetBundleRaw.pack(resolver, global, ParamsBundleFactories))
    }

    @Test
    fun settersCopyAndDottedJsonOverrides() {
        val o = Outer()
        assertEquals(Outer("m"), AbstractPresetBundleRaw.setterOf(Outer::name, "m")(o))
        assertEquals(Outer(inner = Inner(a = 2)), AbstractPresetBundleRaw.updaterOf(Outer::inner) { it.copy(a = 2) }(o))
        val mapper = JsonSupport.objectMapper
        assertEquals(Outer(inner = Inner(5, "y z")),
            ObjectOverrider.override(mapper, o, Outer::class.java, mapOf("inner.a" to "5", "inner.b" to "y z")))
        assertNull(ObjectOverrider.override(mapper, o, Outer::class.java, mapOf("inner.c" to "1")))
    }
}
