/*
 * Holds a parameter spec, a three-level nested list of search items, a list of shortcut tag names
 * and an optional sorting, and resolves tag names against them. Both serializers share one stream
 * layout: immediate tags, then the nested search items, then the parameters; SerializerImpl
 * appends the sorting, SerializerImplV3 omits it. Reading must consume fields in exactly the order
 * writing produced them, so each serializer's write and read have to change together.
 */
package com.fentatro.mitool.container

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.qc.ContainerWriter
import com.fentatro.qc.ImmediateTagShortcut
import com.fentatro.qc.MicDataInput
import com.fentatro.qc.SearchItem
import com.fentatro.qc.SearchResult
import com.fentatro.qc.SerializedBy
import com.fentatro.qc.Serializer
import com.fentatro.qc.readList
import com.fentatro.qc.writeCollection
import java.util.IdentityHashMap

@SerializedBy(MicHeader.SerializerImpl::class)
data class MicHeader(
    val paramsSpec: MiToolParamsSpec,
    internal val searchInfos: List<List<List<SearchItem>>> = emptyList(),
    val immediateTags: List<String> = emptyList(),
    val sorting: MicRecordsSorting? = null
) {
    /**
     * Immediate tags win over the search index: with immediateTags ["a", "b"] and s = "b", indexOf
     * gives 1 and ImmediateTagShortcut(1) is returned without touching searchInfos; a duplicated
     * name resolves to its first position.
     */
    fun resolveTag(s: String): SearchResult {
        val immIdx = immediateTags.indexOf(s)
        if (immIdx != -1)
            return ImmediateTagShortcut(immIdx)
        // Otherwise the lookup goes to findTag, an extension brought into scope by with on
        // AbstractPresetBundleRaw.
        return with(AbstractPresetBundleRaw) { searchInfos.findTag(s) }
    }

    /**
     * Same layout as SerializerImpl minus the trailing sorting object, so a header read through it
     * always has sorting null.
     */
    class SerializerImplV3 : Serializer {
        override fun write(ed: ContainerWriter, o: Any) {
            o as MicHeader

            ed.apply {
                writeCollection(o.immediateTags) { s -> writeUTF(s) }
                // every distinct item is registered as a known object once; the flag tells the reader to do the same
                val knownItems = IdentityHashMap<SearchItem, Int>()
                writeCollection(o.searchInfos) { coll ->
                    writeCollection(coll) { line ->
                        writeCollection(line) { si ->
                            writeObject(si)
                            // IdentityHashMap compares by reference, so an item appearing twice in
                            // the lists is flagged true only at its first write, while equal but
                            // distinct instances are each flagged true; the value 1 is only a
                            // marker for putIfAbsent.
                            if (knownItems.putIfAbsent(si, 1) == null) {
                                writeBoolean(true)
                                putKnownObject(si)
                            } else
                                writeBoolean(false)
                        }
                    }
                }
                writeObject(o.paramsSpec)
            }
        }

        override fun read(dz: MicDataInput): Any {
            val immediateTags = dz.readList { readUTF() }
            val searchIndex = dz.readList {
                readList {
                    readList {
                        val si = readObject(SearchItem::class.java)
                            ?: error("Error on read ${SearchItem::class}, expected not null, but was null")
                        // Registering right after reading the object mirrors the writer, which
                        // registers after writeObject, so both sides add the same items to their
                        // known-object tables in the same order.
                        if (readBoolean())
                            putKnownObject(si)
                        si
                    }
                }
            }
            val params = dz.readObject(MiToolParamsSpec::class.java)
                ?: error("Error on read ${MiToolParamsSpec::class}, expected not null, but was null")

            return MicHeader(
                paramsSpec = params,
                searchInfos = searchIndex,
                immediateTags = immediateTags
            )
        }
    }

    class SerializerImpl : Serializer {
        override fun write(ed: ContainerWriter, o: Any) {
            o as MicHeader

            ed.apply {
                writeCollection(o.immediateTags) { s -> writeUTF(s) }
                // every distinct item is registered as a known object once; the flag tells the reader to do the same
                val knownItems = IdentityHashMap<SearchItem, Int>()
                writeCollection(o.searchInfos) { coll ->
                    writeCollection(coll) { line ->
                        writeCollection(line) { si ->
                            writeObject(si)
                            if (knownItems.putIfAbsent(si, 1) == null) {
                                writeBoolean(true)
                                putKnownObject(si)
                            } else
                                writeBoolean(false)
                        }
                    }
                }
                writeObject(o.paramsSpec)
                // Sorting may be null; it is written unconditionally and always last, after the
                // parameters.
                writeObject(o.sorting)
            }
        }

        override fun read(dz: MicDataInput): Any {
            val immediateTags = dz.readList { readUTF() }
            val searchIndex = dz.readList {
                readList {
                    readList {
                        val si = readObject(SearchItem::class.java)
                            ?: error("Error on read ${SearchItem::class}, expected not null, but was null")
                        if (readBoolean())
                            putKnownObject(si)
                        si
                    }
                }
            }
            val params = dz.readObject(MiToolParamsSpec::class.java)
                ?: error("Error on read ${MiToolParamsSpec::class}, expected not null, but was null")
            // Unlike the other objects, a null sorting is accepted and passed through as the
            // header's sorting.
            val sorting = dz.readObject(MicRecordsSorting::class.java)

            return MicHeader(
                paramsSpec = params,
                searchInfos = searchIndex,
                immediateTags = immediateTags,
                sorting = sorting
            )
        }
    }
}
