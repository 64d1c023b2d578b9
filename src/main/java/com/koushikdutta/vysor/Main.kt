/*
 * Runs the daemon on this thread's Looper and then restores device settings and exits. Arguments
 * of the form key=value are parsed first, so that commandLinePassword is set before VysorDaemon
 * starts. Looper.loop blocks until the loop ends. After that, the daemon is stopped and a cleanup
 * thread starts shell commands and waits for them. Two exit paths race: the cleanup thread exits
 * once its processes finish, and the main thread exits after two seconds, whichever comes first.
 */
package com.koushikdutta.vysor

import android.os.Looper
import android.util.Log
import java.util.ArrayList
import java.util.Hashtable
import java.util.concurrent.Semaphore

object Main {
    var looper: Looper? = null
    var commandLinePassword: String? = null

    /**
     * Starts with zero permits, so an acquire blocks until some other thread releases one.
     */
    val semaphore = Semaphore(0)

    @JvmStatic
    fun main(args: Array<String>) {
        AndroidInternals.println("Starting daemon")
        Looper.prepare()
        looper = Looper.myLooper()

        AndroidInternals.init()

        val props = Hashtable<String, String>()
        for (arg in args) {
            val keyValue =
                (arg.split('=', limit = 2)).toTypedArray()
            // The limit of 2 keeps later '=' in the value, so "password=a=b" gives "a=b". An
            // argument with no '=' maps to an empty string, and a repeated key keeps its last
            // value.
            props[keyValue[0]] = if (keyValue.size == 2) keyValue[1] else ""
        }
        commandLinePassword = props["password"]
        if (commandLinePassword != null) {
            AndroidInternals.println("Received command line password: $commandLinePassword")
        }

        val daemon = VysorDaemon()
        AndroidInternals.println("Server starting")
        daemon.start()
        AndroidInternals.println("Started")

        AndroidInternals.println("Waiting for exit")
        try {
            Looper.loop()
        } catch (e: Throwable) {
            // When the loop throws, main blocks here until a permit is released, then goes on to
            // shutdown.
            semaphore.acquire()
        }
        AndroidInternals.println("Looper done")

        // we're done
        daemon.stop()
        AndroidInternals.println("Done!")
        // Each launch failure is caught separately, so a failing command does not skip the later
        // resets.
        object : Thread() {
            override fun run() {
                val processes = ArrayList<Process?>()

                try {
                    AndroidInternals.println("waiting for ime")
                    processes.add(
                        Runtime.getRuntime().exec(
                            arrayOf(
                                "/system/bin/ime", "disable",
                                "com.koushikdutta.vysor/.VysorIME"
                            )
                        )
                    )
                } catch (e: Exception) {
                    Log.e("VysorMain", "ime shutdown error", e)
                }

                try {
                    AndroidInternals.println("waiting for notifications")
                    processes.add(
                        Runtime.getRuntime().exec(
                            arrayOf<String>(
                                "/system/bin/cmd", "notification", "disallow_listener",
                                "com.koushikdutta.vysor/.NotificationListenerService"
                            )
                        )
                    )
                } catch (e: Exception) {
                    Log.e("VysorMain", "ime shutdown error", e)
                }

                if (AndroidInternals.resetBrightness) {
                    AndroidInternals.println("waiting for brightness")
                    val process = AndroidInternals.dimDisplay(false)
                    if (process != null) {
                        processes.add(process)
                    }
                }

                if (AndroidInternals.resetDisplayPower) {
                    AndroidInternals.println("waiting for brightness")
                    try {
                        AndroidInternals.powerOffDisplay(false)
                    } catch (e: Throwable) {
                    }
                }

                AndroidInternals.println("waiting for rotation")
                processes.add(AdbRotationHelper.resetForcedRotation())

                AndroidInternals.println("waiting for processes")
                for (process in processes) {
                    // The list allows null entries, so any step that produced no process is
                    // skipped rather than awaited.
                    if (process == null) continue
                    try {
                        AndroidInternals.println("waiting for $process")
                        process.waitFor()
                    } catch (e: Exception) {
                    }
                }

                System.exit(0)
            }
        }.start()

        // The cleanup thread may still be waiting on its processes after this delay, and this exit
        // ends them unfinished.
        Thread.sleep(2000)
        AndroidInternals.println("Exiting!")
        System.exit(0)
    }
}
