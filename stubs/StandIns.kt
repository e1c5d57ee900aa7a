// Brings up the stand-ins as the platform and the network would be there: the Android Keystore
// provider in this JVM, and StandInServer in a JVM of its own (its TLS stack and Robolectric's
// don't share one JVM well). The server serves a copy of stubs/descargas, target/stubs/descargas,
// whose version.json a run may change.
package stubs

import java.io.File

object StandIns {
    val descargas = File("target/stubs/descargas")

    /** Once a JVM: the flag is a system property, as each Robolectric sandbox loads this object anew. */
    @Synchronized
    fun start() {
        AndroidKeyStore.install()
        if (System.getProperty("stubs.server") != null) return
        File("stubs/descargas").copyRecursively(descargas, overwrite = true)
        val p = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            "stubs.StandInServerKt", "target/stubs/server.p12", descargas.path,
        ).redirectError(File("target/stubs/server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        check(p.inputStream.bufferedReader().readLine() == "ready") { "stand-in server down: target/stubs/server.log" }
        System.setProperty("stubs.server", "up")
    }
}
