package de.jalvonix.cuddmi

import java.io.File
import java.net.Socket

/** Runs stubs/StandIns.java as its own process, as the README starts it. */
object StandInsProcess {
    private var process: Process? = null
    private val log = File("target/stand-ins.log")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly() })
    }

    fun start(vararg args: String) {
        stop()
        log.delete()
        val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/StandIns.java",
            "--keystore", System.getProperty("stubs.keystore"), "--storepass", "stubpass") + args
        process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
        val end = System.currentTimeMillis() + 60_000
        while (!(log.exists() && log.readText().contains("stand-ins ready"))) {
            check(process!!.isAlive) { "stand-ins ended: " + log.readText() }
            check(System.currentTimeMillis() < end) { "stand-ins not ready" }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
        // The ports close with the process; wait until the text port is free again.
        while (runCatching { Socket("127.0.0.1", 11435).close() }.isSuccess) Thread.sleep(50)
    }
}
