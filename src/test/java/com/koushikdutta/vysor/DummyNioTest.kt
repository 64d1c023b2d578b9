package com.koushikdutta.vysor

import app.buffers.BufferList
import java.nio.ByteBuffer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DummyNioTest {
    @Test
    fun drainsWhatIsQueued() {
        val nio = DummyNio.create()
        repeat(64) {
            val list = BufferList()
            list.add(ByteBuffer.allocate(65536))
            nio.write(list)
        }
        // Four megabytes went in; the background job consumes them, so the pipe drops below its mark.
        val deadline = System.currentTimeMillis() + 5000
        // An empty list adds no bytes, so each write only reports whether the pipe is below its
        // mark. It is polled every 10 ms for up to five seconds.
        while (!nio.write(BufferList()) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // If the deadline passed with the pipe still above its mark, this fails the test.
        assertTrue(nio.write(BufferList()))
    }
}
