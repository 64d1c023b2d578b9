package com.koushikdutta.vysor

import android.opengl.EGL14
import android.opengl.EGLExt
import android.view.Surface

// An EGL context and window surface on an encoder's input surface.
class CodecInputSurface(surface: Surface) {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: android.opengl.EGLContext?
    private val eglSurface: android.opengl.EGLSurface?

    init {
        val version = IntArray(2)
        // Major version goes into index 0, minor into index 1.
        EGL14.eglInitialize(display, version, 0, version, 1)
        // RGBA 8888, GLES 2, and recordable, so the surface can feed a video encoder.
        val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
        val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
        // The first matching config is taken and the count is thrown away. If none match,
        // configs[0] stays null.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
    }

    fun makeCurrent() = EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)

    fun swapBuffers() = EGL14.eglSwapBuffers(display, eglSurface)

    fun setPresentationTime(nanos: Long) = EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos)

    fun release() {
        // Unbinds first, so the surface and context are not current when destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
    }

    companion object {
        /**
         * The attribute of the EGL_ANDROID_recordable extension, which EGL14 has no constant for.
         */
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
