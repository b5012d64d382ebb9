package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class SerializationTest {
    private fun <T> roundTrip(write: MicDataOutput.() -> Unit, read: MicDataInput.() -> T): T {
        val bytes = ByteArrayOutputStream()
        MicDataOutput(DataOutputStream(bytes)).use { it.write() }
        return MicDataInput(DataInputStream(ByteArrayInputStream(bytes.toByteArray()))).use { it.read() }
    }

    @DataClass(asJson = true)
    data class Settings(val name: String, val depth: Int)

    @TagValueSubtypes(TagValueSubtype(1, Count::class), TagValueSubtype(2, Label::class))
    interface Value

    @SerializedBy(Count.IO::class)
    data class Count(val n: Long) : Value {
        class IO : TagValueSerializer {
            override fun write(output: MicDataOutput, value: Any) = output.writeLong((value as Count).n)
            override fun read(input: MicDataInput): Any = Count(input.readLong())
        }
    }

    @SerializedBy(Label.IO::class)
    data class Label(val text: String) : Value {
        class IO : TagValueSerializer {
            override fun write(output: MicDataOutput, value: Any) = output.writeUTF((value as Label).text)
            override fun read(input: MicDataInput): Any = Label(input.readUTF())
        }
    }

    @Test
    fun builtInAndAnnotatedTypesReadBackEqual() {
        val seq = NucleotideSequence("ACGTN")
        val nsq = NSequenceWithQuality(seq, SequenceQuality("II#5I"))
        val tuple = NSQTuple(7, arrayOf(nsq, NSequenceWithQuality("GGT")), 2.5)
        val mutations = Mutations(NucleotideSequence.ALPHABET, 0x2041, 0x5401)
        roundTrip({
            writeObject(seq)
            writeObject(nsq)
            writeObject(null)
            writeObject(tuple)
            writeObject(Settings("x", 3))
            writeObject(mutations)
            writeUTF("end")
        }) {
            assertEquals(seq, readObject(NucleotideSequence::class.java))
            val q = readObject<NSequenceWithQuality>()
            assertEquals(nsq.sequence, q.sequence)
            assertContentEquals(nsq.quality.data, q.quality.data)
            assertNull(readObject(NucleotideSequence::class.java))
            // NSQTuple equality covers id and elements; weight is checked apart
            val t = readObject(NSQTuple::class.java)!!
            assertEquals(tuple, t)
            assertEquals(2.5, t.weight)
            assertEquals(Settings("x", 3), readObject<Settings>())
            assertContentEquals(mutations.asArray(), readObject<Mutations<*>>().asArray())
            assertEquals("end", readUTF())
        }
    }

    @Test
    fun subtypeIsReadBackThroughItsBase() {
        roundTrip({
            writeObject(arrayOf<Value>(Label("a"), Count(5)))
            writeObject(Count(6))
        }) {
            assertContentEquals(arrayOf<Value>(Label("a"), Count(5)), readObject<Array<Value>>())
            assertEquals(Count(6), readObject<Value>())
        }
    }

    @Test
    fun knownObjectIsWrittenOnceAndReadAsTheSameInstance() {
        val seq = NucleotideSequence("ACGT")
        roundTrip({
            writeObject(seq)
            putKnownObject(seq)
            writeObject(seq)
            writeObject(arrayOf(seq, seq))
        }) {
            val first = readObject<NucleotideSequence>()
            putKnownObject(first)
            assertSame(first, readObject<NucleotideSequence>())
            readObject<Array<NucleotideSequence>>().forEach { assertSame(first, it) }
        }
    }

    @Test
    fun classWithoutSerializerIsRejected() {
        val e = assertFailsWith<IllegalArgumentException> { roundTrip({ writeObject(Any()) }) { } }
        assertEquals("No serializer for java.lang.Object", e.message)
    }
}
