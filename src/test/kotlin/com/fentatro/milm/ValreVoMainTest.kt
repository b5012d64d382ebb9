package com.fentatro.milm

import com.fentatro.search.LicenseException
import com.fentatro.search.LicenseUtils
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Runs the licence start `ValreVoMain` in a child JVM with an empty home folder. Every host name
 * resolves from a hosts file that points the licence and stats hosts at 127.0.0.1 (nothing is
 * looked up elsewhere), stats are off, and the licence server is the stand-in of `stubs/`, reached
 * through HTTPS_PROXY on a loopback port and trusted through MI_CUSTOM_CA.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ValreVoMainTest {
    private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    private val work: Path = Files.createTempDirectory("valrevo-test")
    private val hosts: Path = work.resolve("hosts")
    private val caPem: Path = work.resolve("stand-in.pem")
    private lateinit var standIn: Process
    private var port = 0

    @BeforeAll
    fun startStandIn() {
        val keyStore = work.resolve("stand-in.p12")
        val names = "licensing-api.licensor.example stat2.company.example stat.company.example"
        Files.writeString(hosts, "127.0.0.1 $names\n")
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=licensing-api.licensor.example",
            "-ext", "san=dns:licensing-api.licensor.example,dns:stat2.company.example",
            "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD)
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(),
            "-storepass", PASSWORD, "-file", caPem.toString())
        standIn = ProcessBuilder(java, "stubs/LicenseServerStandIn.java", "0", keyStore.toString(), PASSWORD)
            .redirectErrorStream(true).start()
        val output = standIn.inputStream.bufferedReader()
        port = (output.readLine() ?: error("stand-in did not start")).removePrefix("LISTENING ").trim().toInt()
        thread(isDaemon = true) { output.forEachLine { } }
    }

    @AfterAll
    fun stopStandIn() {
        if (::standIn.isInitialized) standIn.destroyForcibly()
        work.toFile().deleteRecursively()
    }

    @Test
    fun `without any licence source the start prints No License and exits 22`() {
        val run = runMain(newHome("none"))
        assertEquals(22, run.exitCode)
        assertTrue(run.stderr.contains("=== No License ==="), run.stderr)
    }

    @Test
    fun `activate-license sends the code to the stand-in, which refuses it, and exits 22`() {
        val home = newHome("activate")
        val run = runMain(home, "activate-license", stdin = "C-LOCAL-TEST-CODE\n")
        assertEquals(22, run.exitCode, run.stderr)
        assertTrue(run.stderr.contains("AuthorizationError"), run.stderr)
        assertTrue(run.stderr.contains("it never issues a licence"), run.stderr)
        assertFalse(Files.exists(store(home).resolve("milicense")))
    }

    @Test
    fun `deactivate-license removes the stored code and exits 0`() {
        val home = newHome("deactivate")
        Files.createDirectories(store(home))
        Files.writeString(store(home).resolve("milicense"), "C-LOCAL-TEST-CODE")
        val run = runMain(home, "deactivate-license")
        assertEquals(0, run.exitCode, run.stderr)
        assertTrue(run.stdout.contains("License successfully deactivated."), run.stdout)
        assertFalse(Files.exists(store(home).resolve("milicense")))
    }

    @Test
    fun `parseLicense rejects malformed and unsigned licence texts`() {
        val payload = Base64.getEncoder().encodeToString(
            """{"v":0,"e":4102444800,"l":"C-LOCAL-TEST-CODE","m":"NO_STAT"}""".toByteArray())
        val signature = Random(1).nextBytes(256).also { it[0] = 0 }
        val unsigned = "I.$payload." + Base64.getEncoder().encodeToString(signature)
        for (text in listOf("not a licence", "I.short", unsigned)) {
            val result = LicenseUtils.parseLicense(text)
            assertTrue(result.isError, text)
            assertEquals(LicenseErrorType.Malformed, assertThrows<LicenseException> { result.value }.error.type, text)
        }
    }

    private class Run(val exitCode: Int, val stdout: String, val stderr: String)

    private fun newHome(name: String): Path = Files.createDirectories(work.resolve("home-$name"))

    private fun store(home: Path): Path = home.resolve(".mi").resolve(ValreVoMain::class.java.canonicalName)

    private fun runMain(home: Path, vararg args: String, stdin: String = ""): Run {
        val out = work.resolve("out-${home.fileName}").toFile()
        val err = work.resolve("err-${home.fileName}").toFile()
        val builder = ProcessBuilder(
            java, "-Duser.home=$home", "-Djdk.net.hosts.file=$hosts",
            "-cp", System.getProperty("java.class.path"), ValreVoMain::class.java.name, *args
        ).redirectOutput(out).redirectError(err)
        val env = builder.environment()
        env.keys.removeIf { it.startsWith("MI_") || it.lowercase().endsWith("_proxy") }
        env["MI_STAT_DISABLE"] = "1"
        env["MI_CUSTOM_CA"] = caPem.toString()
        env["HTTPS_PROXY"] = "http://127.0.0.1:$port"
        val process = builder.start()
        process.outputStream.use { it.write(stdin.toByteArray()) }
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("ValreVoMain did not end in time: ${err.readText()}")
        }
        return Run(process.exitValue(), out.readText(), err.readText())
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
    }

    private companion object {
        const val PASSWORD = "stand-in-only"
    }
}
