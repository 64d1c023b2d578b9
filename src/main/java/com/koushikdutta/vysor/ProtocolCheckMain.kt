/*
 * Parses key=value arguments, always prints the daemon version, and passes the full argument list
 * to Main only when the "version" argument equals that version.
 */
package com.koushikdutta.vysor

import java.lang.reflect.InvocationTargetException
import java.util.Hashtable

// Prints the protocol version and starts Main only when the requested version matches.
object ProtocolCheckMain {
    @JvmStatic
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InterruptedException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun main(args: Array<String>) {
        val map = Hashtable<String, String>()
        for (arg in args) {
            // The limit of 2 keeps later '=' in the value, so "a=b=c" maps a to "b=c", and a bare
            // "flag" maps to "".
            val tokens = arg.split('=', limit = 2).toTypedArray()
            val value = if (tokens.size == 2) tokens[1] else ""
            map[tokens[0]] = value
        }
        println(VysorDaemonBase.VERSION)
        when (map["version"]) {
            VysorDaemonBase.VERSION -> Main.main(args)
            else -> return
        }
    }
}
