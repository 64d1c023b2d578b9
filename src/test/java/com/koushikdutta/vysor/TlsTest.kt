package com.koushikdutta.vysor

import app.buffers.BufferList
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Properties
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shared.util.extensions.TlsExtensions
import shared.util.extensions.TlsSocket

@RunWith(RobolectricTestRunner::class)
class TlsTest {
    // Two RSA keys with their self-signed certificates, base64 DER.
    private val data = Properties().apply { load(ClassLoader.getSystemResourceAsStream("tls.properties")) }

    /**
     * Picks the key and certificate stored under this name's prefix.
     */
    private fun context(name: String) = setupSSLContext(data.getProperty("$name.key"), data.getProperty("$name.cert"))

    // A TLS server on this machine that answers one line.
    private fun serve(context: SSLContext): Int {
        // Port 0 lets the system pick a free port. The server listens on loopback only, with a
        // backlog of one.
        val server = context.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            // Serves exactly one connection, then the server socket is closed.
            server.use {
                // A refused handshake throws here. It is dropped so the server thread just ends.
                try {
                    it.accept().use { socket ->
                        val line = socket.getInputStream().bufferedReader().readLine()
                        // readLine strips the '\n', so "hello" comes back as "echo hello\n".
                        socket.getOutputStream().write("echo $line\n".toByteArray())
                    }
                } catch (e: Exception) {
                }
            }
        }
        return server.localPort
    }

    private fun connectTls(port: Int, context: SSLContext) = runBlocking {
        // The raw continuation goes to connectTls. Whatever it resumes with is cast to TlsSocket,
        // and a failure surfaces from runBlocking.
        suspendCoroutineUninterceptedOrReturn<Any?> {
            TlsExtensions.connectTls(InetSocketAddress("127.0.0.1", port), context, it)
        } as TlsSocket
    }

    @Test
    fun textGoesBothWaysWithTheSameCertificate() {
        val tls = connectTls(serve(context("device")), context("device"))
        val hello = BufferList()
        hello.add(ByteBuffer.wrap("hello\n".toByteArray()))
        tls.send(hello)
        // single() also checks that the whole reply arrived in one buffer.
        val reply = runBlocking { tls.read() }!!.take().single()
        assertEquals("echo hello\n", String(reply.array(), 0, reply.limit()))
        // "echo hello\n" is 4 + 1 + 5 + 1 = 11 bytes.
        assertEquals(11L, tls.received.count)
    }

    @Test
    fun serverWithAnotherCertificateIsRefused() {
        val port = serve(context("other"))
        // The client is built from the device's key and certificate, and the handshake against the
        // other certificate must throw.
        assertThrows(SSLException::class.java) { connectTls(port, context("device")) }
    }

    @Test
    fun hexTextGivesItsBytes() {
        // Each pair of hex digits gives one byte, in either case: "7F" gives 0x7f and "00" gives
        // 0.
        assertArrayEquals(byteArrayOf(0x8f.toByte(), 0xce.toByte(), 0x00, 0x04, 0x7f), hexStringToByteArray("8fce00047F"))
        // duplicate() reads through a separate position, so RtpAck itself is left unread for later
        // use.
        val ack = ByteArray(RtpAck.remaining()).also { RtpAck.duplicate().get(it) }
        assertEquals(20, ack.size)
        assertEquals("CAST", String(ack, 12, 4))
        assertEquals(0x64.toByte(), ack[19])
    }
}
