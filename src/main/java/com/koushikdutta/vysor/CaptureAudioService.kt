/*
 * Captures the audio that other apps play and streams it as float PCM to a local TCP port. Capture
 * only starts when onStartCommand gets the screen-capture consent Intent. It then runs a
 * foreground service with a tap-to-stop notification and calls startMirroring. A dedicated thread
 * reads from AudioRecord, splits each read into left and right channels and writes framed packets
 * into a Pipe. Work on audioLoop copies that Pipe to the socket. When copying ends or fails, a
 * coroutine releases the recorder and projection and stops the service, and onDestroy unregisters
 * the stop receiver and releases the loop.
 */
package com.koushikdutta.vysor

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.util.Log

import app.buffers.BufferList
import async.event.core.Async
import async.event.core.Pipe
import async.event.core.loop.EventLoop
import common.util.ext.setLoopName

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.core.app.NotificationCompat

import java.nio.ByteBuffer
import java.nio.ByteOrder

class CaptureAudioService : Service() {
    /**
     * The socket connect and the Pipe-to-socket copy run on this loop. It is named in onCreate and
     * released in onDestroy.
     */
    val audioLoop: EventLoop = EventLoop()
    /**
     * Fires when the notification is tapped, through the broadcast registered in onStartCommand.
     * Stopping the service leads to onDestroy.
     */
    val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("VysorAudio", "onReceive stopSelf")
            if (intent != null) {
                Log.i("VysorAudio", intent.toString())
            }
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // create a uniq action and pending intent that will be used to stop
            val ACTION: String = "com.koushikdutta.vysor.CAPTURE_AUDIO_STOP." + Math.random()
            // Each start gets a random action suffix, so the broadcast matches only the filter
            // this instance registers.
            val stopRecording: PendingIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION), 0)
            // grab the media projection parcel
            val mp: Intent? = intent.getParcelableExtra("mp")
            if (mp != null) {
                // prep and show the notification and register the stop recording pending intent
                val filter = IntentFilter(ACTION)
                // Registered only when a consent Intent is present, while onDestroy always tries
                // to unregister. The try/catch there covers the unregistered case.
                registerReceiver(receiver, filter)
                val builder = NotificationCompat.Builder(
                    this,
                            "vysor")
                builder.setOngoing(true)
                builder.setSmallIcon(R.drawable.ic_stat_headset)
                builder.setContentText(getString(R.string.tap_to_stop_audio))
                builder.setContentIntent(stopRecording)
                builder.setContentTitle(getString(R.string.vysor_mirroring_audio))
                val notification: Notification = builder.build()
                // The service must be in the foreground with the media-projection type before the
                // projection is obtained and used for capture.
                startForeground(4545, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

                // get the audio media projection object
                val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // Passes RESULT_OK because the activity only forwards the data after the consent
                // dialog returned OK.
                val projection = mpm.getMediaProjection(Activity.RESULT_OK, mp);
                // start mirroring
                startMirroring(projection)
            }
        }


        // Runs whether or not the Intent held a consent extra.
        return super.onStartCommand(intent, flags, startId)
    }

    fun startMirroring(projection: MediaProjection) {
        // Used as the byte count for each read. The direct buffer is allocated at 8 times this
        // size, so a read never overflows it.
        val bufferSize = 15*1024

        // Only playback with these usages is captured, so other usages, such as voice calls, are
        // left out.
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION)
                .addMatchingUsage(AudioAttributes.USAGE_ALARM)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANT)
                .build()

        // 48 kHz stereo 32-bit float, so one frame is 8 bytes, with left and right floats
        // alternating.
        val audioFormat = AudioFormat.Builder()
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .build()

        val recorder = AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setAudioPlaybackCaptureConfig(config)
                .build()

        // Sits between the blocking recording thread and the socket copy on audioLoop.
        val audioBuffer = Pipe(1024 * 1024) {
        }

        // connect locally, record on a dedicated thread and stream the split channels out
        val recording = Async.runOn(audioLoop) {
            // The connection must exist before the thread starts producing packets into the Pipe.
            val nio = Async.connect(this, "127.0.0.1", 8011)
            val thread = Thread({
                try {
                    Thread.currentThread().priority = Thread.MAX_PRIORITY
                    recorder.startRecording()
                    // The recorder runs on a plain thread because READ_BLOCKING stalls until data
                    // arrives.
                    val buffer = ByteBuffer.allocateDirect(bufferSize * 2 * 4)
                    val packet = BufferList()
                    packet.order(ByteOrder.BIG_ENDIAN)
                    while (true) {
                        buffer.clear()
                        // Reading into a ByteBuffer does not move its position. The clear and
                        // limit that follow make exactly the bytes read the readable window.
                        val read = recorder.read(buffer, bufferSize, AudioRecord.READ_BLOCKING)
                        Log.i("VysorAudio", "audio packet $read ${bufferSize}")
                        buffer.clear()
                        buffer.limit(read)

                        // Each channel buffer gets the full read size even though it only holds
                        // half of the samples.
                        val left = packet.allocate(buffer.remaining())
                        val right = packet.allocate(buffer.remaining())

                        val interleavedSamples = packet.allocate(buffer.remaining())
                        interleavedSamples.put(buffer)
                        interleavedSamples.flip()

                        // Each index i covers 4 bytes, that is, one float. For example, a read of
                        // 15360 bytes gives 3840 floats. The even indexes (1920 floats, 7680
                        // bytes) go left and the odd ones go right.
                        for (i in 0 until read / 4) {
                            val float = interleavedSamples.getFloat(i * 4)
                            if (i % 2 == 0)
                                left.putFloat(float)
                            else
                                right.putFloat(float)
                        }

                        left.flip()
                        right.flip()

                        // Each packet is framed as a 4-byte count of the interleaved bytes read,
                        // then all left floats, then all right floats. Each channel therefore
                        // carries half that count.
                        packet.addInt(read)
                        packet.add(left)
                        packet.add(right)

                        audioBuffer.write(packet)
                    }
                }
                catch (throwable: Throwable) {
                    // Any failure in the loop, including one from read or limit, ends the thread.
                    // The socket side is not told.
                    throwable.printStackTrace()
                }
            }, "AudioRecord")
            thread.start()
            // Runs until the Pipe or the socket ends. Its completion resolves the recording that
            // is awaited below.
            audioBuffer.copyTo(nio)
        }
        // log failures, then release everything once streaming has ended
        GlobalScope.launch(Dispatchers.Default, CoroutineStart.DEFAULT) {
          try {
            // Completes when the copy ends, whether from a stop or a socket error. Errors are only
            // logged, and teardown always follows.
            recording.await()
          } catch (error: Throwable) {
            Log.e("VysorAudio", "loop error", error)
          } finally {
            // Teardown order: drop the buffer, stop and release the recorder, release the
            // projection, then the service itself.
            Log.i("VysorAudio", "Done streaming audio")
            // Ends the Pipe before the recorder stops, so no further packet data is forwarded.
            audioBuffer.end()
            recorder.stop()
            recorder.release()
            projection.stop()
            stopSelf()
          }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Named here so the loop can be told apart in thread listings and logs.
        setLoopName(audioLoop, "AudioLoop")
    }

    override fun onDestroy() {
        try {
            // Fails when onStartCommand never registered the receiver, so the failure is reported
            // instead of thrown.
            unregisterReceiver(receiver)
        }
        catch (e: Throwable) {
            Async.report(e)
        }
        audioLoop.release()
        super.onDestroy()
    }
}
