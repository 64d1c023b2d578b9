package com.koushikdutta.virtualdisplay

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import app.buffers.BufferList
import async.event.core.Pipe
import java.nio.ByteBuffer

// An H.264 encoder fed through its input surface; what it encodes goes into the pipe.
class StdOutDevice(val width: Int, val height: Int, private val pipe: Pipe) {
    /**
     * The codec is made at construction and released only by the drain thread or by a stop()
     * before createDisplaySurface.
     */
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    private var bitrate = 4000000
    // Seconds between sync frames.
    var syncFrameInterval = 1
    @Volatile private var running = false

    fun setBitrate(bps: Int) {
        bitrate = bps
        // The format takes the bitrate only at configure time. Once the codec runs, a new rate has
        // to go in as a parameter. Before that it is only stored for createDisplaySurface.
        if (running) codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps) })
    }

    fun createDisplaySurface(): Surface {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, syncFrameInterval)
        // The input surface has to come after configure and before start, as MediaCodec requires.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val surface = codec.createInputSurface()
        codec.start()
        running = true
        Thread(::drain, "StdOutDevice").start()
        return surface
    }

    fun requestSyncFrame() = codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })

    // The drain thread stops the codec and ends the pipe.
    fun stop() {
        if (running) running = false else codec.release()
    }

    private fun drain() {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // The timeout is 100000 µs, or 100 ms, so the loop checks running at least that
                // often. Negative indexes (try later, format changed) carry no data and are
                // skipped.
                val index = codec.dequeueOutputBuffer(info, 100000)
                if (index < 0) continue
                val output = codec.getOutputBuffer(index)!!
                output.position(info.offset).limit(info.offset + info.size)
                val list = BufferList()
                // The bytes are copied out before the buffer is released, because the codec reuses
                // that output buffer afterwards.
                list.add(ByteBuffer.allocate(info.size).put(output).flip())
                codec.releaseOutputBuffer(index, false)
                pipe.write(list)
            }
        } finally {
            codec.stop()
            codec.release()
            pipe.end()
        }
    }
}
