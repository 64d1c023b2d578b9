package com.koushikdutta.vysor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Not a test: the host that runs the daemon's bare process here, as README.md shows.
@RunWith(RobolectricTestRunner::class)
class DaemonLauncher {
    @Test
    fun run() {
        val args = System.getProperty("daemon.args", "").split(" ").filter { it.isNotEmpty() }.toTypedArray()
        val main = Thread { ProtocolCheckMain.main(args) }
        main.start()
        main.join()
    }
}
