/*
 * Runs a remote-control daemon with three listening servers (control, video and HTTP), plus
 * clipboard and rotation listeners. All of them share the vysorControls map, which is keyed by the
 * name that follows ':' in a client's password. A control client authenticates with a JSON
 * password message and creates or takes over the map entry for its name. A video client sends a
 * raw password line and either attaches encoder output to the matching control or, for camera
 * names, opens a camera stream. Subclasses supply the event loop, the three sockets and password
 * checking; start() wires everything up, and shutdown() runs when a listen fails or the last
 * control leaves.
 */
package com.koushikdutta.vysor

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Size
import android.view.IRotationWatcher
import android.view.Surface

import app.buffers.BufferList
import async.event.core.Affinity
import async.event.core.Async
import async.event.core.AsyncSocket
import async.event.core.LineReader
import async.event.core.ListeningSocket
import async.event.core.Pipe
import async.event.core.Promise
import async.event.core.http.Body
import async.event.core.http.Decoders
import async.event.core.http.HttpStatus
import async.event.core.http.TextBody
import async.event.core.http.server.HttpRouter
import async.event.core.http.server.HttpServer
import async.event.core.http.server.listen
import async.event.core.http.websocket.WebSocket
import async.event.core.loop.EventLoop

import com.koushikdutta.virtualdisplay.StdOutDevice
import com.koushikdutta.virtualdisplay.WindowManagerHelper

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

abstract class VysorDaemonBase {

  companion object {
    const val VERSION = "vysor-io-130"
  }

  // looper of the creating thread, used for camera and screenshot handlers
  private val androidLooper = Looper.myLooper()

  abstract val loop: EventLoop
  /**
   * Holds at most one control per name, with a null key when the password has no ':' part; the
   * video server, screenshots, rotation and event broadcasts all read this same map.
   */
  private val vysorControls = mutableMapOf<String?, VysorControlBase>()

  abstract suspend fun listenControl(): ListeningSocket<*>
  abstract suspend fun listenVideo(): ListeningSocket<*>
  abstract suspend fun listenHttp(): ListeningSocket<*>

  /**
   * If listenControl throws, the daemon shuts down and the error is rethrown; otherwise each
   * accepted socket runs an authentication loop and then a command loop.
   */
  fun setupControlServer() = Async.runOn(Affinity.default) {
      val s = try {
        listenControl()
      } catch (e: Throwable) {
        printerr("control server socket error", e)
        shutdown()
        throw e
      }
      println("Daemon ready")
      Async.acceptAll(s) { socket ->
        println("control socket accepted.")
        val reader = LineReader(socket)
        // The request goes out before any read; the client is expected to answer with a line such
        // as {"type":"password","password":"secret:main"}.
        sendPasswordRequest(socket)
        lateinit var control: VysorControlBase
        // keep reading lines until a valid password message arrives
        while (true) {
          println("authing2")
          val line = Async.readLine(reader)
          println(line)
          // An empty line means end of stream, and throwing here ends this connection's handler
          // before it has authenticated.
          if (line.isEmpty())
            throw Exception("control eos reached")
          try {
            val json = JSONObject(line)
            if ("password" != json.getString("type"))
              continue
            val password = json.getString("password")
            // A bad password throws into the catch below, which logs it and keeps looping, so the
            // client may try again on the same socket.
            val name = checkPassword(password)
            var existing = vysorControls[name]
            // On reconnect under the same name, the new socket is swapped in before the old one is
            // closed; the old connection's cleanup then sees a different controlClient and leaves
            // the entry alone.
            if (existing != null) {
              println("overwriting existing control client")
              val oldClient = existing.controlClient
              existing.controlClient = socket
              oldClient.close()
            } else {
              println("connected new control client")
              existing = createControl(this@VysorDaemonBase, name, socket)
              vysorControls[name] = existing
            }
            control = existing
            println("WebSocket authenticated.")
            control.sendDisplayInfo()
            control.sendDisplayInfos()
            break
          } catch (e: Throwable) {
            printerr("authentication error", e)
          }
        }

        try {
          try {
            while (true) {
              val line = Async.readLine(reader)
              if (line.isEmpty())
                throw Exception("control eos reached")
              control.handleCommand(line)
            }
          } catch (e: Throwable) {
            // socket ended or failed; continue with cleanup
          }
          println("control closed...")
          // The entry is removed only if this socket is still the control's current client; a
          // superseded connection skips removal.
          if (vysorControls[control.displayAlias]?.controlClient == socket) {
            control.close()
            vysorControls.remove(control.displayAlias)
          }
          // When the last control leaves, the whole daemon shuts down, not just this connection.
          if (vysorControls.isEmpty()) {
            println("no control client, shutting down server")
            shutdown()
          } else {
            println("new control client, server will remain running")
          }
        } finally {
          println("control socket finished.")
        }
      }
  }

  /**
   * Holds the most recently accepted /ime websocket; each new connection replaces it.
   */
  private var imeWebsocket: WebSocket? = null

  private val httpRouter = HttpRouter()

  /**
   * Routes are registered on httpRouter before listening, and every request is delegated to that
   * same router.
   */
  open fun setupHttpServer() = Async.runOn(Affinity.default) {
    routeImeWebsocket()
    routeNotificationsWebsocket()
    routeScreenshots()
    val router = HttpServer { getHttpRouter().route(it) }
    val server = try {
      listenHttp()
    } catch (e: Throwable) {
      printerr("http server socket error", e)
      shutdown()
      throw e
    }
    router.listen(server)
  }

  @Throws(IOException::class)
  abstract fun validatePassword(password: String): Boolean

  fun setupVideoServer() = Async.runOn(Affinity.default) {
    val s = try {
      listenVideo()
    } catch (e: Throwable) {
      printerr("video server socket error", e)
      shutdown()
      throw e
    }
    Async.acceptAll(s, true) { socket ->
      val reader = LineReader(socket)
      val line = Async.readLine(reader)
      // Unlike the control socket, the video socket's first line is the raw "password:name"
      // string, not JSON; a bad password throws and ends this handler.
      val name = checkPassword(line)
      // Names such as "camera-front" skip the control lookup, so a camera stream needs no
      // authenticated control client.
      if (name != null && name.startsWith("camera")) {
        handleCamera(socket, name)
        return@acceptAll
      }
      val control = vysorControls[name]
      if (control == null) {
        socket.close()
        return@acceptAll
      }
      // Only one video client is allowed per control: the previous stream is stopped and its
      // socket closed before the new one is attached.
      control.stopVideo()
      println("previous video client ${control.videoClient}")
      control.videoClient?.close()
      control.videoClient = null
      // Encoder output is buffered in this pipe, and copyTo below streams it into the socket until
      // either side ends.
      val ss = Pipe(Int.MAX_VALUE) {
      }
      val device: StdOutDevice
      try {
        device = control.writer(ss)
        control.stdoutDevice = device
        control.videoClient = socket
      } catch (e: Throwable) {
        printerr("video error", e)
        val json = JSONObject()
        json.put("type", "error")
        json.put("error", e.toString())
        json.put("stack", e.stackTraceToString())
        sendEvent(json)
        socket.drain()
        return@acceptAll
      }
      // Commands are read from the socket alongside copyTo, which writes to it.
      manageVideoSocket(socket, socket, device)
      try {
        ss.copyTo(socket)
        println("video ended no error")
      } catch (e: Throwable) {
        printerr("video ended", e)
        socket.close()
        device.stop()
        if (control.stdoutDevice == device)
          control.stdoutDevice = null
      }
    }
  }

  /**
   * Listeners are registered before the servers, and the HTTP routes exist before control clients
   * can connect.
   */
  open fun start() {
    setupClipboard()
    setupRotationWatcher()
    setupHttpServer()
    setupControlServer()
    setupVideoServer()
  }

  fun setupRotationWatcher() {
    // Any rotation resends display and encode info to every connected control.
    val rw = object : IRotationWatcher.Stub() {
      override fun onRotationChanged(rotation: Int) {
        for (control in vysorControls.values) {
          control.sendDisplayAndEncodeInfo()
        }
      }
    }
    WindowManagerHelper.watchRotation(AndroidInternals.wm!!, rw)
  }

  fun setupClipboard() {
    // On a clipboard change, the text of the first clip item is broadcast as a "clip" event; any
    // failure is only logged.
    val listener = ClipboardManager.OnPrimaryClipChangedListener {
      println("Clip change")
      try {
        val primaryClip = AndroidInternals.clipboard!!.primaryClip
          ?: throw Exception("clip empty after clip change?")
        println("Got Clip")
        val json = JSONObject()
        json.put("type", "clip")
        json.put("clip", primaryClip.getItemAt(0).text)
        sendEvent(json)
      } catch (e: Throwable) {
        printerr("Clip error", e)
      }
    }

    try {
      AndroidInternals.clipboard!!.addPrimaryClipChangedListener(listener)
    } catch (e: Throwable) {
      printerr("Clipboard setup failed", e)
    }
  }

  @SuppressLint("NewApi")
  suspend fun handleCamera(socket: AsyncSocket, cameraName: String) {
    println("finding camera")
    // CameraManager is built directly around a stand-in Context
    val cm = CameraManager::class.java.getConstructor(Context::class.java)
      .newInstance(FakeContext())
    var camId: String? = null
    for (cam in cm.cameraIdList) {
      val chars = cm.getCameraCharacteristics(cam)
      val r = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)

      val lensFacing = chars.get(CameraCharacteristics.LENS_FACING)
      if (lensFacing != null && lensFacing.toInt() == CameraCharacteristics.LENS_FACING_FRONT && cameraName == "camera-front") {
        camId = cam
        break
      }
      if (lensFacing != null && lensFacing.toInt() == CameraCharacteristics.LENS_FACING_BACK && cameraName == "camera-back") {
        camId = cam
        break
      }
    }

    println("camera: $camId")
    if (camId == null)
      throw Exception("camera not found")

    val chars = cm.getCameraCharacteristics(camId)
    val mapper = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
    // The first size listed for SurfaceTexture output is used as the capture size.
    val preview = mapper.getOutputSizes(SurfaceTexture::class.java)[0]
    println("preview size $preview")
    val prevOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
    println("orientation $prevOrientation")

    println("low latency path ${true}")

    // number of quarter turns matching the sensor orientation
    val rotation = when (prevOrientation) {
      90 -> {
        1
      }
      180 -> {
        2
      }
      270 -> {
        3
      }
      else -> {
        0
      }
    }

    // sideways sensors encode with width and height swapped
    val encodeResolution = if (prevOrientation == 90 || prevOrientation == 270) {
      Size(preview.height, preview.width)
    }
    else {
      preview
    }

    // Collects cleanup actions, including any that beginCameraSession appends; the finally block
    // runs them in insertion order whether capture ends normally or fails.
    val onFinally = mutableListOf<() -> Unit>()

    try {
      val ss = Pipe(Int.MAX_VALUE) {

      }

      // Stream header: width and height of the preview (not the rotated encode size) as two
      // little-endian 32-bit ints, written before any encoded data, so the client reads 8 bytes
      // first.
      val hello = BufferList()
      hello.order(ByteOrder.LITTLE_ENDIAN)
      hello.addInt(preview!!.width)
      hello.addInt(preview.height)
      ss.write(hello)

      // The encoder runs at the preview size with an 8,000,000 bitrate and a sync frame interval
      // of 5.
      val streamEncode = StdOutDevice(preview.width, preview.height, ss)
      onFinally.add { streamEncode.stop() }
      streamEncode.setBitrate(8000000)
      streamEncode.syncFrameInterval = 5

      val encodeSurface = streamEncode.createDisplaySurface()
      val streamConverter = SurfaceToRGBASurface()
      onFinally.add { streamConverter.release() }
      // Camera frames drawn to converterSurface are rendered, rotated by the quarter-turn count,
      // into the encoder's surface at encodeResolution.
      val converterSurface = streamConverter.start(encodeSurface, encodeResolution.width, encodeResolution.height, rotation)

      beginCameraSession(cm, camId, converterSurface, onFinally)
      manageVideoSocket(socket, socket, streamEncode)

      println("capturing")
      // Suspends until the stream ends or fails; only then does cleanup run.
      ss.copyTo(socket)
    }
    catch (e: Throwable) {
      printerr("camera failure", e)
      throw e
    }
    finally {
      println("Vysor camera daemon cleaning up")
      for (f in onFinally) {
        f()
      }
    }
  }

  /**
   * Stops video on every control and reports, but skips past, any per-control failure; stop() does
   * nothing here unless a subclass overrides it.
   */
  open fun shutdown() {
    for (control in vysorControls.values) {
      try {
        control.stopVideo()
      } catch (e: Throwable) {
        Async.report(e)
      }
    }
    stop()
    println("quitting looper")
  }

  open fun stop() {
  }

  @SuppressLint("NewApi")
  open suspend fun beginCameraSession(cm: CameraManager, camId: String, converterSurface: Surface, onFinally: MutableList<() -> Unit>) {
    // The handler runs on the creating thread's looper, so the daemon must be built on a thread
    // that has one, or the !! throws.
    VysorCameraSession.create(cm, camId, converterSurface, onFinally, Handler(androidLooper!!))
  }

  /**
   * Parses "password:name" after trimming. For example, "abc:main" validates "abc" and returns
   * "main"; "abc" returns null; "abc:x:y" returns "x". An empty input, a failed check or any
   * exception from validatePassword throws.
   */
  fun checkPassword(password: String): String? {
    if (TextUtils.isEmpty(password))
      throw Exception("bad password")
    val split = password.trim().split(':')
    val p = split[0]
    val name = try {
      split[1]
    }
    catch (e: Throwable) {
      null
    }
    try {
      if (!validatePassword(p)) {
        println("invalid password")
        throw Exception("bad password")
      }
    } catch (e: Throwable) {
      printerr("bad password", e)
      throw e
    }
    return name
  }


  /**
   * Runs cb on each control and reports errors, so one failing control does not stop the rest.
   */
  fun allControls(cb: VysorControlBase.() -> Unit) {
    for (control in vysorControls.values) {
      try {
        cb(control)
      }
      catch (e: Throwable) {
        Async.report(e)
      }
    }
  }

  /**
   * Factory hook that subclasses can override to supply their own control type.
   */
  open fun createControl(daemonBase: VysorDaemonBase, name: String?, socket: AsyncSocket): VysorControlBase {
    return VysorControlBase(daemonBase, name, socket)
  }

  /**
   * Reads newline-delimited JSON commands: "bitrate" sets the encoder bitrate and "sync-frame"
   * requests a sync frame. Malformed lines are logged and skipped, and an empty line ends the
   * loop.
   */
  fun manageVideoSocket(control: AsyncSocket, socket: AsyncSocket, dataStream: StdOutDevice) = Async.runOn(control) {
    val reader = LineReader(this)
    while (true) {
      val line = Async.readLine(reader)
      if (line.isEmpty())
        break
      try {
        val json = JSONObject(line)
        println("video socket command $line")
        when (json.getString("type")) {
          "bitrate" -> dataStream.setBitrate(json.getInt("bitrate"))
          "sync-frame" -> dataStream.requestSyncFrame()
          else -> print("unknown video socket command $line")
        }
      } catch (e: Throwable) {
        printerr("video socket command error", e)
      }
    }
  }

  /**
   * The text messages "bind" and "unbind" set isImeRunning, and every text message broadcasts the
   * current state as an "ime" event. If iteration throws, the IME is marked not running and a
   * closed event is sent.
   */
  fun routeImeWebsocket() {
    Async.acceptAll(Async.websocketServer(httpRouter, "/ime", "ime-protocol")) { websocket ->
      imeWebsocket = websocket
      if (AndroidInternals.broadcastIntent == null) {
        println("broadcast intent is null?, closing IME websocket")
        websocket.close()
      }
      try {
        val iterator = websocket.messages.iterator()
        while (iterator.hasNext()) {
          val message = iterator.next()
          if (message.isText()) {
            val text = message.text()
            if ("bind" == text)
              AndroidInternals.isImeRunning = true
            else if ("unbind" == text)
              AndroidInternals.isImeRunning = false
            val json = JSONObject()
            json.put("type", "ime")
            json.put("running", AndroidInternals.isImeRunning)
            allControls { sendEvent(json) }
          }
        }
      } catch (e: Throwable) {
        println("Vysor IME websocket closed")
        AndroidInternals.isImeRunning = false
        val json = JSONObject()
        json.put("type", "ime")
        json.put("closed", true)
        json.put("running", AndroidInternals.isImeRunning)
        allControls { sendEvent(json) }
      }
    }
  }

  /**
   * Each text message is parsed as JSON and forwarded to all controls inside a "notification"
   * event; a parse failure ends the loop.
   */
  fun routeNotificationsWebsocket() {
    Async.acceptAll(Async.websocketServer(httpRouter, "/notifications", "notifications-protocol")) { websocket ->
      if (AndroidInternals.broadcastIntent == null) {
        println("broadcast intent is null?, closing Notifications websocket")
        websocket.close()
      }
      try {
        val iterator = websocket.messages.iterator()
        while (iterator.hasNext()) {
          val message = iterator.next()
          if (message.isText()) {
            val notification = JSONObject(message.text())
            val json = JSONObject()
            json.put("type", "notification")
            json.put("notification", notification)
            sendEvent(json)
          }
        }
      } catch (e: Throwable) {
        println("Vysor Notifications websocket closed")
      }
    }
  }

  fun routeScreenshots() {
    routeScreenshots("jpg", "image/jpeg", Bitmap.CompressFormat.JPEG)
    routeScreenshots("png", "image/png", Bitmap.CompressFormat.PNG)
  }

  /**
   * Serves /screenshot.<extension>?password=secret:main. A missing password gives 401, a rejected
   * one gives 401 with the error text, and a name with no control fails the !! and gives 500.
   */
  fun routeScreenshots(extension: String, mime: String, format: Bitmap.CompressFormat) {
    Async.get(httpRouter, "/screenshot.$extension") { request ->
      val uri = request.uri
      val password = Async.queryValue(Async.parseQuery(uri.rawQuery, "&", false, Decoders.url), "password")
      if (password == null) {
        println("no password")
        return@get HttpStatus.UNAUTHORIZED.response()
      }
      val name = try {
        checkPassword(password)
      } catch (e: Throwable) {
        printerr("authentication error", e)
        return@get HttpStatus.UNAUTHORIZED.response(body = TextBody(e.message ?: ""))
      }
      try {
        val bitmap = EncoderFeeder.screenshot(AndroidInternals.wm!!, AndroidInternals.dm!!,
          vysorControls[name]!!.displayId, androidLooper!!)
        val bout = ByteArrayOutputStream()
        // A quality of 100 matters for JPEG; the PNG route uses the same call.
        bitmap.compress(format, 100, bout)
        val bytes = bout.toByteArray()
        HttpStatus.OK.response(body = Body(bytes, mime))
      } catch (e: Throwable) {
        printerr("screenshot error", e)
        HttpStatus.INTERNAL_SERVER_ERROR.response(body = TextBody(e.message ?: ""))
      }
    }
  }

  /**
   * Does the same capture as the HTTP route without any authentication; it throws if the name has
   * no control.
   */
  suspend fun screenshot(name: String?, format: Bitmap.CompressFormat): ByteArray {
    val bitmap = EncoderFeeder.screenshot(AndroidInternals.wm!!, AndroidInternals.dm!!,
      vysorControls[name]!!.displayId, androidLooper!!)
    val bout = ByteArrayOutputStream()
    bitmap.compress(format, 100, bout)
    return bout.toByteArray()
  }

  /**
   * Waits for the socket's loop, then writes the event as one JSON line ending in "\n"; a failed
   * write is swallowed, so the promise still completes.
   */
  fun sendEvent(controlClient: AsyncSocket, event: JSONObject): Promise<Unit> = Promise {
    controlClient.awaitLoop()
    val data = BufferList()
    val bytes = (event.toString() + "\n").toByteArray()
    val buffer = ByteBuffer.allocate(bytes.size)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    buffer.put(bytes)
    buffer.flip()
    data.add(buffer)
    try {
      controlClient.write(data)
    } catch (e: Throwable) {
      // a failed write to the control client is ignored
    }
  }

  /**
   * Broadcasts to every control, reporting per-control failures without stopping.
   */
  fun sendEvent(event: JSONObject) {
    for (control in vysorControls.values) {
      try {
        control.sendEvent(event)
      } catch (e: Throwable) {
        Async.report(e)
      }
    }
  }

  /**
   * The first message on every control connection, telling the client the SDK level and daemon
   * version before it authenticates.
   */
  fun sendPasswordRequest(controlClient: AsyncSocket) {
    val json = JSONObject()
    json.put("type", "password")
    json.put("sdk", Build.VERSION.SDK_INT)
    json.put("version", VERSION)
    sendEvent(controlClient, json)
  }

  fun getAndroidLooper(): Looper? {
    return androidLooper
  }

  fun getHttpRouter(): HttpRouter {
    return httpRouter
  }

  fun getImeWebsocket(): WebSocket? {
    return imeWebsocket
  }

  fun setImeWebsocket(imeWebsocket: WebSocket?) {
    this.imeWebsocket = imeWebsocket
  }

  /**
   * Returns the live map rather than a copy, so changes here affect every server and broadcast.
   */
  fun getVysorControls(): MutableMap<String?, VysorControlBase> {
    return vysorControls
  }
}
