/*
 * Holds a container header: params spec, a three-level nested list of search infos, immediate tag
 * names, an optional records sorting and step params, and resolves tag names against them. Three
 * serializers share one layout and differ only in trailing fields: V3 ends with the params spec,
 * V4 appends the sorting, V5 appends the step params, and the annotation names V5. Readers must
 * consume fields in exactly the order writers emit them. After each search info the writer emits a
 * flag, and the reader registers the object as known only when the flag is true, so both sides'
 * known objects stay in step.
 */
package com.fentatro.mitool.container

import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.mitool.MiToolStepParams
import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.search.DataClass
import com.fentatro.search.ImmediateTagShortcut
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.ReadSearchHelper
import com.fentatro.search.SearchInfo
import com.fentatro.search.TagValueSerializer
import java.util.IdentityHashMap

/**
 * Constructor defaults let the older readers omit fields: V3 passes no sorting, and neither V3 nor
 * V4 passes step params, which then default to MiToolStepParams().
 */
@DataClass(serializer = MicHeaderOldVersion.SerializerImplV5::class)
data class MicHeaderOldVersion(
    val paramsSpec: MiToolParamsSpec,
    private val searchInfos: List<List<List<SearchInfo>>> = emptyList(),
    private val immediateTags: List<String> = emptyList(),
    internal val sorting: MicRecordsSorting? = null,
    val stepParams: MiToolStepParams = MiToolStepParams()
) {
    override fun toString(): String {
        return "MicHeaderOldVersion(paramsSpec=$paramsSpec, searchInfos=$searchInfos, immediateTags=$immediateTags, sorting=$sorting, stepParams=$stepParams)"
    }

    /**
     * Immediate tags win: indexOf finds the first matching name, so with immediateTags ["a", "b"]
     * and field "b" the result is ImmediateTagShortcut(1), even if a search info also defines "b".
     * Only when the name is absent (index -1) does the lookup fall through to
     * ReadSearchHelper.buildHitsForTag over all search infos.
     */
    fun findAligner(field: String): FragmentAligner.AlignmentTarget {
        val idx = immediateTags.indexOf(field)
        if (idx != -1)
            return ImmediateTagShortcut(idx)
        return ReadSearchHelper.buildHitsForTag(searchInfos, field)
    }

    /**
     * Collects names into a LinkedHashSet, so order is first-seen and duplicates collapse:
     * pairsByName keys of every search info at every nesting level come first, then immediate
     * tags. A name present in both keeps its search-info position; with no search infos and no
     * immediate tags the set is empty.
     */
    fun getTagNames(): Set<String> {
        val tags = LinkedHashSet<String>()
        searchInfos.forEach { list -> list.forEach { it.forEach { tags.addAll(it.pairsByName.keys) } } }
        tags.addAll(immediateTags)
        return tags
    }

    /**
     * Oldest layout: immediate tag count and UTF strings, then the outer, middle and inner list
     * sizes each followed by their entries, then the params spec; sorting and step params are not
     * written.
     */
    class SerializerImplV3 : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            val obj = o as MicHeaderOldVersion
            val immediateTags = obj.immediateTags
            output.writeInt(immediateTags.size)
            for (immediateTag in immediateTags) {
                output.writeUTF(immediateTag)
            }
            // the body of a search info shared between entries is written only once
            val visited = IdentityHashMap<SearchInfo, Int>()
            val searchInfos = obj.searchInfos
            output.writeInt(searchInfos.size)
            for (mutableList in searchInfos) {
                output.writeInt(mutableList.size)
                for (mutableList2 in mutableList) {
                    output.writeInt(mutableList2.size)
                    for (searchInfo in mutableList2) {
                        output.writeObject(searchInfo)
                        // putIfAbsent returns null only on the first visit of this exact instance,
                        // since IdentityHashMap compares by reference, not equals; two equal but
                        // distinct search infos each get flag true. The flag follows writeObject
                        // so the reader meets it right after reading the same object.
                        if (visited.putIfAbsent(searchInfo, 1) == null) {
                            output.writeBoolean(true)
                            output.putKnownObject(searchInfo)
                        } else {
                            output.writeBoolean(false)
                        }
                    }
                }
            }
            output.writeObject(obj.paramsSpec)
        }

        /**
         * Mirrors write step for step; every size read serves both as the ArrayList capacity and
         * as the loop bound, so a count of zero gives an empty list.
         */
        override fun read(input: MicDataInput): Any {
            val immediateTagsSize = input.readInt()
            val immediateTags: MutableList<String> = ArrayList<String>(immediateTagsSize)
            for (i in 0 until immediateTagsSize) {
                immediateTags.add(input.readUTF())
            }
            val searchInfosSize = input.readInt()
            val searchInfos: MutableList<MutableList<MutableList<SearchInfo>>> =
                ArrayList<MutableList<MutableList<SearchInfo>>>(searchInfosSize)
            for (i1 in 0 until searchInfosSize) {
                val size = input.readInt()
                val mutableList = ArrayList<MutableList<SearchInfo>>(size)
                for (i2 in 0 until size) {
                    val size1 = input.readInt()
                    val mutableList1 = ArrayList<SearchInfo>(size1)
                    for (i3 in 0 until size1) {
                        // A null search info is rejected with IllegalStateException rather than
                        // stored, so no inner list holds nulls.
                        val searchInfo =
                            input.readObject(SearchInfo::class.java)
                                ?: throw IllegalStateException("Error on read ${SearchInfo::class}, expected not null, but was null")
                        // Registers the object at the same point where the writer did, so the
                        // reader's known objects are added in the same order as the writer's.
                        if (input.readBoolean())
                            input.putKnownObject(searchInfo)
                        mutableList1.add(searchInfo)
                    }
                    mutableList.add(mutableList1)
                }
                searchInfos.add(mutableList)
            }

            val paramsSpec = input.readObject(MiToolParamsSpec::class.java)
                ?: throw IllegalStateException("Error on read ${MiToolParamsSpec::class}, expected not null, but was null")

            // V3 carries no sorting, so it is passed as null, and stepParams takes its default
            // MiToolStepParams().
            return MicHeaderOldVersion(paramsSpec, searchInfos, immediateTags, null)
        }
    }

    /**
     * Same as V3 with the sorting appended after the params spec, so a V4 stream is a V3 stream
     * plus one trailing object.
     */
    class SerializerImplV4 : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            val obj = o as MicHeaderOldVersion
            val immediateTags = obj.immediateTags
            output.writeInt(immediateTags.size)
            for (immediateTag in immediateTags) {
                output.writeUTF(immediateTag)
            }
            // the body of a search info shared between entries is written only once
            val visited = IdentityHashMap<SearchInfo, Int>()
            val searchInfos = obj.searchInfos
            output.writeInt(searchInfos.size)
            for (mutableList in searchInfos) {
                output.writeInt(mutableList.size)
                for (mutableList2 in mutableList) {
                    output.writeInt(mutableList2.size)
                    for (searchInfo in mutableList2) {
                        output.writeObject(searchInfo)
                        if (visited.putIfAbsent(searchInfo, 1) == null) {
                            output.writeBoolean(true)
                            output.putKnownObject(searchInfo)
                        } else {
                            output.writeBoolean(false)
                        }
                    }
                }
            }
            output.writeObject(obj.paramsSpec)
            // Sorting comes after paramsSpec, matching the read order below.
            output.writeObject(obj.sorting)
        }

        override fun read(input: MicDataInput): Any {
            val immediateTagsSize = input.readInt()
            val immediateTags: MutableList<String> = ArrayList<String>(immediateTagsSize)
            for (i in 0 until immediateTagsSize) {
                immediateTags.add(input.readUTF())
            }
            val searchInfosSize = input.readInt()
            val searchInfos: MutableList<MutableList<MutableList<SearchInfo>>> =
                ArrayList<MutableList<MutableList<SearchInfo>>>(searchInfosSize)
            for (i1 in 0 until searchInfosSize) {
                val size = input.readInt()
                val mutableList = ArrayList<MutableList<SearchInfo>>(size)
                for (i2 in 0 until size) {
                    val size1 = input.readInt()
                    val mutableList1 = ArrayList<SearchInfo>(size1)
                    for (i3 in 0 until size1) {
                        val searchInfo =
                            input.readObject(SearchInfo::class.java)
                                ?: throw IllegalStateException("Error on read ${SearchInfo::class}, expected not null, but was null")
                        if (input.readBoolean())
                            input.putKnownObject(searchInfo)
                        mutableList1.add(searchInfo)
                    }
                    mutableList.add(mutableList1)
                }
                searchInfos.add(mutableList)
            }

            val paramsSpec = input.readObject(MiToolParamsSpec::class.java)
                ?: throw IllegalStateException("Error on read ${MiToolParamsSpec::class}, expected not null, but was null")
            // No null check here: sorting is the optional field, and a null result yields a header
            // without sorting while stepParams keeps its default.
            val sorting = input.readObject(MicRecordsSorting::class.java)

            return MicHeaderOldVersion(paramsSpec, searchInfos, immediateTags, sorting)
        }
    }

    /**
     * Layout named by the annotation: the V4 fields followed by the step params.
     */
    class SerializerImplV5 : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            val obj = o as MicHeaderOldVersion
            val immediateTags = obj.immediateTags
            output.writeInt(immediateTags.size)
            for (immediateTag in immediateTags) {
                output.writeUTF(immediateTag)
            }
            // the body of a search info shared between entries is written only once
            val visited = IdentityHashMap<SearchInfo, Int>()
            val searchInfos = obj.searchInfos
            output.writeInt(searchInfos.size)
            for (mutableList in searchInfos) {
                output.writeInt(mutableList.size)
                for (mutableList2 in mutableList) {
                    output.writeInt(mutableList2.size)
                    for (searchInfo in mutableList2) {
                        output.writeObject(searchInfo)
                        if (visited.putIfAbsent(searchInfo, 1) == null) {
                            output.writeBoolean(true)
                            output.putKnownObject(searchInfo)
                        } else {
                            output.writeBoolean(false)
                        }
                    }
                }
            }
            output.writeObject(obj.paramsSpec)
            output.writeObject(obj.sorting)
            // Step params come last; read below right after the sorting.
            output.writeObject(obj.stepParams)
        }

        override fun read(input: MicDataInput): Any {
            val immediateTagsSize = input.readInt()
            val immediateTags: MutableList<String> = ArrayList<String>(immediateTagsSize)
            for (i in 0 until immediateTagsSize) {
                immediateTags.add(input.readUTF())
            }
            val searchInfosSize = input.readInt()
            val searchInfos: MutableList<MutableList<MutableList<SearchInfo>>> =
                ArrayList<MutableList<MutableList<SearchInfo>>>(searchInfosSize)
            for (i1 in 0 until searchInfosSize) {
                val size = input.readInt()
                val mutableList = ArrayList<MutableList<SearchInfo>>(size)
                for (i2 in 0 until size) {
                    val size1 = input.readInt()
                    val mutableList1 = ArrayList<SearchInfo>(size1)
                    for (i3 in 0 until size1) {
                        val searchInfo =
                            input.readObject(SearchInfo::class.java)
                                ?: throw IllegalStateException("Error on read ${SearchInfo::class}, expected not null, but was null")
                        if (input.readBoolean())
                            input.putKnownObject(searchInfo)
                        mutableList1.add(searchInfo)
                    }
                    mutableList.add(mutableList1)
                }
                searchInfos.add(mutableList)
            }

            val paramsSpec = input.readObject(MiToolParamsSpec::class.java)
                ?: throw IllegalStateException("Error on read ${MiToolParamsSpec::class}, expected not null, but was null")
            val sorting = input.readObject(MicRecordsSorting::class.java)
            // Unlike sorting, step params are mandatory in V5; a null read throws
            // IllegalStateException instead of falling back to the default.
            val stepParams = input.readObject(MiToolStepParams::class.java)
                ?: throw IllegalStateException("Error on read ${MiToolStepParams::class}, expected not null, but was null")

            return MicHeaderOldVersion(paramsSpec, searchInfos, immediateTags, sorting, stepParams)
        }
    }

    /**
     * Names the tags records are sorted by and whether the sort is hierarchical; init rejects an
     * empty tag list with IllegalArgumentException, so an instance always names at least one tag.
     */
    @DataClass(serializer = MicRecordsSorting.SerializerImpl::class)
    data class MicRecordsSorting(
        internal val tags: List<String>,
        internal val hierarchically: Boolean
    ) {
        init {
            require(tags.isNotEmpty())
        }

        override fun toString(): String {
            return "MicRecordsSorting(tags=$tags, hierarchically=$hierarchically)"
        }

        class SerializerImpl : TagValueSerializer {
            override fun isFixedSize() = true
            override fun isNullable() = false
            override fun write(output: MicDataOutput, o: Any) {
                val obj = o as MicRecordsSorting
                val tags = obj.tags
                // Layout: tag count, each tag as UTF in list order, then the hierarchically flag.
                output.writeInt(tags.size)
                for (tag in tags) {
                    output.writeUTF(tag)
                }
                output.writeBoolean(obj.hierarchically)
            }

            /**
             * Reads count, tags and flag in write order; a count of zero reaches the constructor
             * with an empty list and fails the require check.
             */
            override fun read(input: MicDataInput): Any {
                val size = input.readInt()
                val tags: MutableList<String> = ArrayList<String>(size)
                for (i in 0 until size)
                    tags.add(input.readUTF())
                val hierarchically = input.readBoolean()
                return MicRecordsSorting(tags, hierarchically)
            }
        }
    }
}
