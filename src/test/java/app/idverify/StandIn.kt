/*
 * Launches a separate JVM that runs the service source file with port 443, a keystore path under
 * [dir] and its password, and sends both of its output streams into [log]. [start] blocks until
 * that log holds the ready line, and [stop] ends the process.
 */
package app.idverify

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The service stand-in (stubs/service/ServiceStandIn.java) as its own process on 127.0.0.1:443.
 * It writes the trust store that surefire's argLine names before its "ready" line, so [start]
 * returns before any HTTPS call. Its output (one line per call, with the Host) goes to [log].
 */
object StandIn {
    /**
     * The system property can move the keystore and log out of the default target directory.
     */
    private val dir = File(System.getProperty("service.standin.dir", "target/service-standin"))
    val log = File(dir, "standin.log")
    private var process: Process? = null

    fun start() {
        dir.mkdirs()
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/service/ServiceStandIn.java", "443", File(dir, "server.p12").path, "changeit")
            .redirectErrorStream(true).redirectOutput(log).start()
        process = p
        // Destroys the child at JVM exit even if [stop] never runs.
        Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120)
        // Reads the whole log every 100 ms. The check fails, with the log so far as its message,
        // once the child has exited or 120 s have passed.
        while ("stand-in ready" !in log.readText()) {
            check(p.isAlive && System.nanoTime() < end) { "stand-in did not start: " + log.readText() }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor(10, TimeUnit.SECONDS)
    }
}
