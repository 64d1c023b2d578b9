/*
 * Opens a camera and streams continuous preview frames into a given Surface. create turns the
 * asynchronous openCamera callback into a suspending wait. It then wraps the device, surface and
 * handler, adds that wrapper's close to the caller's closers list, and only then calls start.
 * start waits in the same way for a capture session on the surface and sets a preview request
 * repeating. Camera callbacks run on the supplied Handler.
 */
package com.koushikdutta.vysor

import android.annotation.SuppressLint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.view.Surface

import async.event.core.Callbacks

/**
 * Suppresses lint's API-level check for the camera2 calls below.
 */
@SuppressLint("NewApi")
class VysorCameraSession(val camera: CameraDevice, val surface: Surface, val handler: Handler) {
    var session: CameraCaptureSession? = null

    /**
     * Needs an opened camera and a live surface; if session configuration fails the await throws
     * and no repeating request is set.
     */
    suspend fun start() {
        val requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        requestBuilder.addTarget(surface)
        // Auto mode lets the device run its own exposure, focus and white-balance routines on
        // every frame.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        // The request is built once, and the repeating capture resends this same instance.
        val request = requestBuilder.build()
        // Suspends until the session callback resolves or rejects.
        val session = Callbacks.await<CameraCaptureSession> { resolve, reject ->
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    reject(Exception("session configuration failed"))
                }
                override fun onConfigured(session: CameraCaptureSession) {
                    resolve(session)
                }
            }, handler)
        }

        println("got session $session")
        // Resends the request until the session is stopped or closed, so frames keep flowing into
        // the surface; the callbacks below only log and never stop capture.
        session.setRepeatingRequest(request, object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureBufferLost(
                session: CameraCaptureSession,
                request: CaptureRequest,
                target: Surface,
                frameNumber: Long
            ) {
                super.onCaptureBufferLost(session, request, target, frameNumber)
                println("onCaptureBufferLost")
            }
    
            override fun onCaptureFailed(
                session: CameraCaptureSession,
                request: CaptureRequest,
                failure: CaptureFailure
            ) {
                super.onCaptureFailed(session, request, failure)
                println("onCaptureFailed")
            }
        }, null)
    }

    fun close() {
        // Closing the device also ends any capture session created on it.
        camera.close()
        session?.close()
    }

    companion object {
        suspend fun create(manager: CameraManager, camId: String, surface: Surface, closers: MutableList<() -> Unit>, handler: Handler) {
            // Suspends until the camera callback resolves or rejects.
            val camera = Callbacks.await<CameraDevice> { resolve, reject ->
                manager.openCamera(camId, object : CameraDevice.StateCallback() {
                    // A disconnect before open closes the device and rejects the wait.
                    override fun onDisconnected(camera: CameraDevice) {
                        println("disconnected")
                        camera.close()
                        reject(Exception("camera disconnected"))
                    }
                    override fun onError(camera: CameraDevice, error: Int) {
                        reject(Exception("camera open failure $error"))
                    }
                    override fun onOpened(camera: CameraDevice) {
                        resolve(camera)
                    }
                }, handler)
            }

            println("got camera")
            var session = VysorCameraSession(camera, surface, handler)
            // Registered before start so the opened camera can still be closed if session setup
            // throws.
            closers.add(session::close)
            session.start()
        }
    }
}
