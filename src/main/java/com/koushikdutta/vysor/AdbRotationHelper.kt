package com.koushikdutta.vysor

object AdbRotationHelper {
    /**
     * Returns null when the command can't start. The process is never waited for.
     */
    private fun userRotation(vararg args: String): Process? = try {
        Runtime.getRuntime().exec(arrayOf("/system/bin/cmd", "window", "user-rotation") + args)
    } catch (e: Throwable) {
        printerr("rotation failed", e)
        null
    }

    // Locks the screen in a quarter turn, 0 to 3.
    fun forceRotation(rotation: Int) = userRotation("lock", rotation.toString())

    fun resetForcedRotation() = userRotation("free")
}
