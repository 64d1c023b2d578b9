package com.koushikdutta.vysor

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Draws a surface texture's image over the whole viewport, turned by quarter turns.
class STextureRender(private val target: Int) {
    private var program = 0
    private var textureId = 0
    /**
     * Four vertices of four floats each (x, y, s, t): 16 floats of 4 bytes, and 16 bytes per
     * vertex.
     */
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))

    fun getTextureId() = textureId

    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        // Compile and link results are not checked.
        GLES20.glCompileShader(it)
    }

    fun surfaceCreated() {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // With GL_TEXTURE_EXTERNAL_OES as target, LINEAR is the filtering external textures allow.
        GLES20.glBindTexture(target, textureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    }

    fun drawFrame(texture: SurfaceTexture, quarterTurns: Int) {
        val textureMatrix = FloatArray(16)
        texture.getTransformMatrix(textureMatrix)
        val turn = FloatArray(16)
        // Turns about z by 90° per quarter turn, so 1 gives 90° and 2 gives 180°.
        Matrix.setRotateM(turn, 0, 90f * quarterTurns, 0f, 0f, 1f)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, textureId)
        for ((index, name) in listOf("aPosition", "aTextureCoord").withIndex()) {
            val location = GLES20.glGetAttribLocation(program, name)
            // Position reads floats 0–1 of each vertex and the texture coordinate floats 2–3, with
            // a stride of 16 bytes. position() moves the shared buffer, so the offset must be set
            // before each call.
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, vertices.position(index * 2))
            GLES20.glEnableVertexAttribArray(location)
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, turn, 0)
        // The surface texture's own transform, applied to the texture coordinates.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, textureMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    companion object {
        const val VERTEX = "uniform mat4 uMVPMatrix; uniform mat4 uSTMatrix; attribute vec4 aPosition; attribute vec4 aTextureCoord;" +
            " varying vec2 vTextureCoord; void main() { gl_Position = uMVPMatrix * aPosition; vTextureCoord = (uSTMatrix * aTextureCoord).xy; }"
        /**
         * samplerExternalOES needs this extension line first, and on its own line, since a
         * directive ends at the newline.
         */
        const val FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vTextureCoord;" +
            " uniform samplerExternalOES sTexture; void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }"
    }
}
