/*
 * Keeps a started foreground service holding a WebSocket to the configured server, so incoming
 * calls and messages are received while the app UI is not in front. Configuration arrives through
 * onStartCommand extras or is restored from MonitorStore, and configure then queues a contacts
 * fetch, a socket connect and a current-call poll on one worker thread. Socket events route to
 * handle for calls and to MessageNotifications for messages; disconnects go to retry with backoff,
 * and a 401 goes to expireUnlessRenewed. A 5-second periodic task polls the current call and
 * unread messages as a fallback and ends rings past their deadline. The generation and
 * socketSerial counters let late callbacks from a replaced session or socket recognise themselves
 * and do nothing.
 */
package com.melmero.senda

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class CallMonitorService : Service() {
  /**
   * Single thread, so network I/O, polling and reconnect timers run one at a time and blocking
   * OkHttp calls stay off the main thread.
   */
  private val worker = Executors.newSingleThreadScheduledExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Bumped on every connect; listener callbacks compare their captured serial with it to ignore a
   * socket that has since been replaced, even within the same generation.
   */
  private val socketSerial = AtomicInteger()
  private lateinit var http: OkHttpClient
  private var socket: WebSocket? = null
  private var base = ""
  private var token = ""
  /**
   * Bumped by configure and onDestroy; work captures it as round and stops when it no longer
   * matches, so responses for an old account or a destroyed service are dropped.
   */
  @Volatile private var generation = 0
  private var user = 0L
  /**
   * Id of the call currently ringing, or null; written by the synchronized handle and dismiss,
   * read without the lock by the periodic task and the overlay code.
   */
  @Volatile private var incoming: String? = null
  private var notificationShown = false
  @Volatile private var socketConnected = false
  /**
   * elapsedRealtime of the last connect attempt; the network callback uses it to skip reconnecting
   * within 3 seconds of an attempt.
   */
  @Volatile private var lastConnectAt = 0L
  private var lastSync = 0L
  /**
   * Wall-clock deadline (currentTimeMillis) of the current ring, checked by the periodic task.
   */
  private var ringingUntil = 0L
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  @Volatile private var currentNetwork: Network? = null
  /**
   * Concurrent because the worker fills it while main-thread notification posts read it.
   */
  private val contactNames = ConcurrentHashMap<Long, String>()
  /**
   * retryTask and retryCount are only changed while holding the service monitor.
   */
  private var retryTask: ScheduledFuture<*>? = null
  private var retryCount = 0
  /**
   * Not reference counted, so each acquire from onMessage renews the timeout instead of stacking
   * holds.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Lets companion helpers reach the live service; onDestroy clears it only if it still points
    // here.
    instance = this
    MessageNotifications.createChannel(this)
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(NotificationChannel(
        "call-availability", "消息与来电接收服务", NotificationManager.IMPORTANCE_LOW
      ))
      manager.createNotificationChannel(NotificationChannel(
        "incoming-calls", "语音来电", NotificationManager.IMPORTANCE_HIGH
      ).apply {
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        enableVibration(true)
        // The channel itself is silent; audible ringing comes from CallRinger.start in handle.
        setSound(null, null)
      })
    }
    val open = PendingIntent.getActivity(
      this, 2010, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val persistent = NotificationCompat.Builder(this, "call-availability")
      .setSmallIcon(R.drawable.ic_message_notification)
      .setContentTitle("声达可接收消息与来电")
      .setContentText("后台保持消息连接，点击打开声达")
      .setContentIntent(open)
      .setOngoing(true)
      .build()
    // A refused promotion is only logged; setup continues, so the socket and polling still start.
    try {
      // From API 34 the foreground service type must be passed explicitly.
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(
          2010,
          persistent,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        )
      } else {
        startForeground(2010, persistent)
      }
    } catch (e: Exception) {
      Log.w("SendaCall", "Foreground promotion refused: ${e.javaClass.simpleName}")
    }
    http = buildClient()
    wakeLock = getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "senda:signaling")
      .apply { setReferenceCounted(false) }
    watchNetwork()
    // Runs every 5 s after a 5 s delay. With the app hidden and the socket up, the current call is
    // polled every 60 s; with the socket down it is polled every 15 s even while visible; missed
    // messages are checked every 120 s only while hidden.
    worker.scheduleWithFixedDelay({
      try {
        val now = SystemClock.elapsedRealtime()
        val interval = if (socketConnected) 60_000L else 15_000L
        if (base.isNotEmpty() && (!appVisible || !socketConnected) && now - lastSync >= interval) {
          fetchCurrent()
        }
        if (base.isNotEmpty() && !appVisible && now - lastMessageSync >= 120_000L) {
          syncMissed(generation)
        }
        // Ends a ring whose 45-second deadline passed without a cancelling event.
        if (incoming != null && System.currentTimeMillis() > ringingUntil) dismiss()
      } catch (e: Exception) {
        Log.w("SendaCall", "Periodic sync failed: ${e.javaClass.simpleName}")
      }
    }, 5, 5, TimeUnit.SECONDS)
  }

  /**
   * Written by syncMissed and read by the periodic task, both on the worker thread.
   */
  private var lastMessageSync = 0L

  /**
   * Default-network callbacks need API 24; below that, recovery relies only on retry and polling.
   */
  private fun watchNetwork() {
    if (Build.VERSION.SDK_INT < 24) return
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        val previous = currentNetwork
        currentNetwork = network
        // True only when switching between two distinct networks; the first onAvailable after
        // registration has no previous network and reconnects only if the socket is down and idle.
        val changed = previous != null && previous != network
        executeIfAlive {
          // Example: a connect at t=10_000 ms and a network event at t=11_500 ms gives idle false,
          // so no duplicate reconnect starts.
          val idle = SystemClock.elapsedRealtime() - lastConnectAt > 3_000
          if (base.isNotEmpty() && (changed || (!socketConnected && idle))) reconnectNow()
        }
      }
      override fun onLost(network: Network) {
        // Only marks the socket down; reconnection waits for onAvailable or the listener's retry.
        if (currentNetwork == network) socketConnected = false
      }
    }
    try {
      getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(callback)
      networkCallback = callback
    } catch (e: Exception) {
      Log.w("SendaCall", "Network monitoring unavailable: ${e.javaClass.simpleName}")
    }
  }

  /**
   * Cancels any pending backoff and resets the count so a failure after this reconnect starts
   * again from about 1 s.
   */
  private fun reconnectNow() {
    val round = generation
    synchronized(this) {
      retryTask?.cancel(false)
      retryTask = null
      retryCount = 0
    }
    Log.i("SendaCall", "Reconnecting after network change")
    connect(round)
  }

  /**
   * Failures to acquire are ignored; message handling proceeds without the wake lock.
   */
  private fun stayAwake(milliseconds: Long) {
    try {
      wakeLock?.acquire(milliseconds)
    } catch (_: Exception) {
    }
  }

  /**
   * The 25 s ping interval makes OkHttp ping the WebSocket so a dead link surfaces as onFailure;
   * the 8 s and 10 s timeouts bound each blocking HTTP call on the worker.
   */
  private fun buildClient() = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .pingInterval(25, TimeUnit.SECONDS)
    .build()

  /**
   * Explicit url and token extras win; otherwise an unconfigured service, including a sticky
   * restart with a null intent, restores MonitorStore's config or stops itself when none is
   * stored.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nextURL = intent?.getStringExtra("url")
    val nextToken = intent?.getStringExtra("token")
    if (nextURL != null && nextToken != null) {
      val nextConfig = MonitorStore.Config(
        nextURL.trimEnd('/'),
        nextToken,
        intent?.getLongExtra("user_id", 0L) ?: 0L,
      )
      // Saving is queued on the worker while configure runs immediately on the calling thread.
      executeIfAlive { MonitorStore.save(this, nextConfig) }
      configure(nextConfig)
      // Returning here means call actions are only processed on intents that carry no new config.
      return START_STICKY
    } else if (base.isEmpty()) {
      val stored = MonitorStore.load(this)
      if (stored == null) {
        stopSelf()
        return START_NOT_STICKY
      }
      Log.i("SendaCall", "Background connection restored after restart")
      configure(stored)
    }
    // Dismisses locally first so the ring stops at once, then posts the end request and dismisses
    // again in case a call_state event re-raised the call while the request was in flight.
    if (intent?.action == END) {
      // An END without a call id is ignored.
      val callID = intent.getStringExtra("call_id") ?: return START_STICKY
      dismiss()
      executeIfAlive {
        try {
          http.newCall(
            Request.Builder().url("$base/v1/calls/$callID")
              .header("Authorization", "Bearer $token")
              .post("{\"action\":\"end\"}".toRequestBody("application/json".toMediaType())).build()
          ).execute().close()
        } catch (_: Exception) {
          Log.w("SendaCall", "Decline request failed; call will expire")
        }
        dismiss()
      }
    } else if (intent?.action == CANCEL) {
      dismiss()
    }
    return START_STICKY
  }

  private fun configure(config: MonitorStore.Config) {
    // Same url and token with a live socket is a no-op, so repeated starts do not churn the
    // connection.
    if (config.url == base && config.token == token && socket != null) return
    // Drop the previous account's notifications and contact names.
    if (user != 0L && (user != config.user || base != config.url)) {
      MessageNotifications.clear(this)
      contactNames.clear()
    }
    base = config.url
    token = config.token
    user = config.user
    // Invalidates everything captured with the old round, including listener callbacks of the
    // socket closed below.
    generation += 1
    socketConnected = false
    synchronized(this) {
      retryTask?.cancel(false)
      retryTask = null
      retryCount = 0
    }
    socket?.close(1000, "session changed")
    socket = null
    val round = generation
    // Contacts are fetched first so names are cached before notifications; the worker runs all
    // three in order.
    executeIfAlive {
      fetchContacts(round)
      connect(round)
      fetchCurrent()
    }
  }

  /**
   * Each call replaces any existing socket; a stale round or empty base returns without touching
   * it.
   */
  private fun connect(round: Int) {
    if (round != generation || base.isEmpty()) return
    val serial = socketSerial.incrementAndGet()
    lastConnectAt = SystemClock.elapsedRealtime()
    socket?.cancel()
    socketConnected = false
    val ws = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
    socket = http.newWebSocket(
      Request.Builder().url("$ws/v1/ws?metadata=1")
        .header("Authorization", "Bearer $token").build(),
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          // An open arriving for a superseded socket closes that socket instead of marking the
          // service connected.
          if (stale(round, this@CallMonitorService, serial)) {
            webSocket.cancel()
            return
          }
          socketConnected = true
          // A successful open resets backoff so the next drop retries from about 1 s.
          synchronized(this@CallMonitorService) { retryCount = 0 }
          Log.i("SendaCall", "Background signaling connected")
          // Catches up on a call or messages sent while disconnected, on the worker rather than
          // the socket thread.
          executeIfAlive {
            if (!stale(round, this@CallMonitorService, serial)) {
              fetchCurrent()
              syncMissed(round)
            }
          }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
          if (stale(round, this@CallMonitorService, serial)) return
          // Keeps the CPU awake up to 10 s so the posted work can finish on a dozing device.
          stayAwake(10_000)
          try {
          val envelope = JSONObject(text)
          when (envelope.optString("type")) {
            "call_state" -> handle(envelope.getJSONObject("call"))
            "message" -> {
              val message = envelope.getJSONObject("message")
              executeIfAlive {
              val sender = message.optLong("sender_id")
              // Because the worker is serial, the main.post below is queued only after this
              // contacts refresh completes, so a new sender's name is usually cached.
              if (sender != user && !contactNames.containsKey(sender)) fetchContacts(round)
              main.post {
                if (round == generation) {
                MessageNotifications.show(
                  this@CallMonitorService, message, user, contactNames[sender],
                )
                }
              }
              }
            }
            "messages_read" -> MessageNotifications.cancelPeer(
              this@CallMonitorService, user, envelope.optLong("peer_id"),
            )
            "contacts_changed", "friend_accepted" -> executeIfAlive { fetchContacts(round) }
          }
          } catch (_: Exception) {
          }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          if (stale(round, this@CallMonitorService, serial)) return
          socketConnected = false
          Log.w(
            "SendaCall",
            "Background signaling disconnected code=${response?.code} error=${t.javaClass.simpleName}: ${t.message?.take(160)}",
          )
          // Auth failures are not retried; other failures back off and reconnect.
          if (response?.code == 401) expireUnlessRenewed(round) else retry(round)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          if (stale(round, this@CallMonitorService, serial)) return
          socketConnected = false
          retry(round)
        }
      }
    )
  }

  /**
   * Waits 90 s before giving up; if configure runs with a new token meanwhile, generation changes
   * and the task does nothing.
   */
  private fun expireUnlessRenewed(round: Int) {
    try {
      worker.schedule({
        if (round == generation) {
          Log.w("SendaCall", "Session expired; background connection stopped")
          MonitorStore.clear(this)
          if (!appVisible) MessageNotifications.sessionExpired(this)
          // stopSelf is posted to the main thread.
          main.post { stopSelf() }
        }
      }, 90, TimeUnit.SECONDS)
    } catch (_: RejectedExecutionException) {
    }
  }

  // Recovers unread messages the WebSocket may have missed; in the background
  // this runs at most every two minutes.
  private fun syncMissed(round: Int) {
    // Fetches unread counts, then conversations, keeping each conversation's latest message that
    // comes from an unread sender and is newer than the stored floor; found messages are posted
    // oldest first.
    if (round != generation || base.isEmpty()) return
    lastMessageSync = SystemClock.elapsedRealtime()
    val account = user
    // A negative floor is treated as no baseline: an all-read sync starts one, and recovered
    // messages are shown without alerting.
    val floor = MessageNotifications.mark(this, account)
    try {
      val unreadSenders = hashSetOf<Long>()
      get("/v1/unread")?.let { body ->
        val unread = JSONArray(body)
        for (index in 0 until unread.length()) {
          val item = unread.getJSONObject(index)
          if (item.optInt("count") > 0) unreadSenders.add(item.optLong("sender_id"))
        }
      } ?: return
      if (unreadSenders.isEmpty()) {
        if (floor < 0L) MessageNotifications.startMark(this, account)
        return
      }
      val raw = get("/v1/conversations") ?: return
      val conversations = JSONArray(raw)
      if (round != generation) return
      val messages = mutableListOf<JSONObject>()
      for (index in 0 until conversations.length()) {
        val item = conversations.getJSONObject(index)
        val contact = item.optJSONObject("contact") ?: continue
        val message = item.optJSONObject("message") ?: continue
        // Also refreshes cached contact names as a side effect.
        contactNames[contact.optLong("id")] = contact.optString("name")
        // Example: with floor 100, a latest message id 105 from an unread sender is kept, while id
        // 90 is skipped.
        if (message.optLong("sender_id") in unreadSenders &&
          message.optLong("id") > floor) {
          messages.add(message)
        }
      }
      if (messages.isEmpty()) return
      messages.sortBy { it.optLong("id") }
      // Alert only when a baseline exists and the app is hidden; otherwise messages are passed
      // through with notify off.
      val shouldNotify = floor >= 0L && !appVisible
      if (shouldNotify) Log.i("SendaMessage", "Recovered ${messages.size} conversation(s) with missed messages")
      main.post {
        if (round != generation) return@post
        messages.forEach { message ->
          MessageNotifications.show(
            this, message, account,
            contactNames[message.optLong("sender_id")], floor, shouldNotify,
          )
        }
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Blocking; returns null on a non-2xx status, while I/O exceptions propagate to the caller's
   * catch.
   */
  private fun get(path: String): String? =
    http.newCall(
      Request.Builder().url("$base$path").header("Authorization", "Bearer $token").build()
    ).execute().use { response -> if (response.isSuccessful) response.body?.string() else null }

  @Synchronized
  private fun retry(round: Int) {
    if (round != generation || worker.isShutdown) return
    // Ignores further failures while a retry is already scheduled, so listener events cannot queue
    // parallel reconnects.
    if (retryTask?.isDone == false) return
    // Doubling backoff capped at 60 s: retryCount 0 gives 1 s, 3 gives 8 s, 6 or more gives 64 s
    // capped to 60 s; the local base shadows the URL field.
    val base = min(60_000L, (1L shl min(retryCount++, 6)) * 1_000L)
    // Up to 999 ms of jitter spreads reconnects.
    val delay = base + ThreadLocalRandom.current().nextLong(1_000)
    try {
      retryTask = worker.schedule({
        synchronized(this) { retryTask = null }
        connect(round)
      }, delay, TimeUnit.MILLISECONDS)
    } catch (_: RejectedExecutionException) {
    }
  }

  /**
   * Drops tasks once the worker is shut down, so callbacks arriving after onDestroy neither run
   * nor throw.
   */
  private fun executeIfAlive(task: () -> Unit) {
    if (worker.isShutdown) return
    try {
      worker.execute(task)
    } catch (_: RejectedExecutionException) {
    }
  }

  private fun fetchContacts(round: Int) {
    if (round != generation) return
    try {
      http.newCall(
        Request.Builder().url("$base/v1/contacts").header("Authorization", "Bearer $token").build()
      ).execute().use { response ->
        if (!response.isSuccessful) return
        val body = response.body?.string() ?: return
        val contacts = JSONArray(body)
        // Rechecked after the blocking request so a slow response cannot fill names for a new
        // account.
        if (round != generation) return
        for (index in 0 until contacts.length()) {
          val contact = contacts.getJSONObject(index)
          contactNames[contact.getLong("id")] = contact.optString("name")
        }
      }
    } catch (_: Exception) {
    }
  }

  private fun fetchCurrent() {
    // lastSync is stamped before the request, so a failing poll still waits a full interval.
    lastSync = SystemClock.elapsedRealtime()
    val round = generation
    try {
      http.newCall(
        Request.Builder()
          .url("$base/v1/calls/current")
          .header("Authorization", "Bearer $token")
          .build()
      ).execute().use { response ->
        if (!response.isSuccessful) return
        val body = response.body?.string() ?: return
        // Checks the round captured before the request and that the service is not being
        // destroyed.
        if (round != generation || worker.isShutdown) return
        // A literal null body means no current call, which ends any local ring.
        if (body.trim() == "null") dismiss() else handle(JSONObject(body))
      }
    } catch (_: Exception) {
    }
  }

  @Synchronized
  private fun handle(call: JSONObject) {
    val callee = call.optJSONObject("callee")
    // Any report that is not a ringing call for this user ends the local ring only if it is about
    // the ringing call.
    if (callee?.optLong("id") != user || call.optString("state") != "ringing") {
      if (incoming == call.optString("id")) dismiss()
      return
    }
    val id = call.getString("id")
    // Repeated reports of the same invite must not alert again.
    if (incoming == id && (appVisible || notificationShown)) return
    // A new id resets the 45 s deadline and allows a fresh alert.
    if (incoming != id) {
      incoming = id
      // The periodic task dismisses the call after this deadline, so a missed
      // cancellation cannot ring forever.
      ringingUntil = System.currentTimeMillis() + 45_000
      notificationShown = false
    }
    // While visible, the id is recorded but alerting is left to the app UI.
    if (appVisible) {
      Log.i("SendaCall", "Incoming id=$id already visible in Flutter")
      return
    }
    val caller = call.getJSONObject("caller").optString("name", "联系人")
    // Distinct request codes keep the three PendingIntents from overwriting each other under
    // FLAG_UPDATE_CURRENT.
    val fullScreen = activityPendingIntent(2011, id, "show")
    val accept = activityPendingIntent(2012, id, "answer")
    val decline = PendingIntent.getBroadcast(
      this, 2013, Intent(this, CallActionReceiver::class.java)
        .putExtra("call_id", id),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Call-style notification with a full-screen intent and answer/decline actions.
    val notification = NotificationCompat.Builder(this, "incoming-calls")
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("${caller} 的语音来电")
      .setContentText("点击接听或拒绝")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setTimeoutAfter(45_000)
      .setContentIntent(fullScreen)
      .setFullScreenIntent(fullScreen, true)
      .setStyle(
        NotificationCompat.CallStyle.forIncomingCall(
          Person.Builder().setName(caller).setImportant(true).build(), decline, accept,
        )
      )
      .build()
    val notifications = getSystemService(NotificationManager::class.java)
    // These values only feed the diagnostic log below.
    val fullScreenAllowed =
      Build.VERSION.SDK_INT < 34 || notifications.canUseFullScreenIntent()
    val channelImportance =
      if (Build.VERSION.SDK_INT >= 26) {
        notifications.getNotificationChannel("incoming-calls")?.importance
      } else {
        -1
      }
    Log.i(
      "SendaCall",
      "Incoming notification id=$id visible=$appVisible enabled=${notifications.areNotificationsEnabled()} fullScreen=$fullScreenAllowed importance=$channelImportance",
    )
    try {
      notifications.notify(INCOMING_ID, notification)
      // Set only after notify succeeds, so a SecurityException leaves it false and the next report
      // for this id tries again.
      notificationShown = true
      CallRinger.start(this)
    } catch (_: SecurityException) {
      Log.w("SendaCall", "Incoming notification permission missing")
    }
    // While the screen is on, also present the incoming-call overlay; the
    // notification remains the lock-screen path.
    if (getSystemService(PowerManager::class.java).isInteractive) {
      main.post { showIncomingOverlay(id, caller) }
    }
  }

  /**
   * Read and written only on the main thread.
   */
  private var incomingOverlay: View? = null

  private fun showIncomingOverlay(id: String, caller: String) {
    // Rechecked on the main thread because the call may have ended, the app come forward or the
    // service been replaced since posting.
    if (incoming != id || appVisible || instance !== this) return
    if (!Settings.canDrawOverlays(this)) {
      Log.i("SendaCall", "Incoming overlay permission not granted")
      return
    }
    // Removes any previous overlay so only one is attached.
    clearOverlay()
    val target = TextView(this).apply {
      text = "$caller 的语音来电\n点击打开接听界面"
      textSize = 18f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      setPadding(32, 28, 32, 28)
      setBackgroundColor(Color.rgb(35, 91, 142))
      setOnClickListener { openIncomingActivity(id) }
    }
    // TYPE_PHONE is used below API 26.
    val type =
      if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      else WindowManager.LayoutParams.TYPE_PHONE
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      android.graphics.PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP }
    try {
      getSystemService(WindowManager::class.java).addView(target, params)
      incomingOverlay = target
      // After the first frame the listener removes itself via post, since listeners are not
      // removed during draw dispatch, and 300 ms later opens the call activity if this overlay and
      // call are still current.
      target.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
        override fun onDraw() {
          target.post {
            if (target.viewTreeObserver.isAlive) target.viewTreeObserver.removeOnDrawListener(this)
            target.postDelayed({
              if (incomingOverlay === target && incoming == id && !appVisible) {
                openIncomingActivity(id)
              }
            }, 300)
          }
        }
      })
    } catch (e: Exception) {
      Log.w("SendaCall", "Unable to display incoming overlay: ${e.javaClass.simpleName}")
      // clearOverlay finds nothing to remove when addView failed, because incomingOverlay is set
      // only after it succeeds.
      clearOverlay()
    }
  }

  private fun openIncomingActivity(id: String) {
    // Ignores clicks or timers for a call that is no longer ringing.
    if (incoming != id) return
    try {
      startActivity(callIntent(id, "show"))
      Log.i("SendaCall", "Requested incoming call activity from overlay")
    } catch (e: Exception) {
      Log.w(
        "SendaCall",
        "Incoming call activity request failed: ${e.javaClass.simpleName}",
      )
    }
  }

  private fun clearOverlay() {
    val target = incomingOverlay ?: return
    // Cleared before removal so a repeated call returns early; an IllegalArgumentException means
    // the view was no longer attached.
    incomingOverlay = null
    try {
      getSystemService(WindowManager::class.java).removeView(target)
    } catch (_: IllegalArgumentException) {
      Log.w("SendaCall", "Incoming overlay already removed")
    }
  }

  /**
   * The action is derived from the argument, e.g. "show" becomes "com.melmero.senda.CALL_SHOW";
   * the flags reuse an existing MainActivity at the top instead of stacking another.
   */
  private fun callIntent(id: String, action: String): Intent =
    Intent(this, MainActivity::class.java)
      .setAction("com.melmero.senda.CALL_${action.uppercase()}")
      .putExtra("call_id", id)
      .putExtra("call_action", action)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )

  private fun activityPendingIntent(requestCode: Int, id: String, action: String): PendingIntent =
    PendingIntent.getActivity(
      this,
      requestCode,
      callIntent(id, action),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      ActivityOptions.makeBasic().apply {
        if (Build.VERSION.SDK_INT >= 35) {
          // Let the creator's background activity start privileges apply when sent.
          setPendingIntentCreatorBackgroundActivityStartMode(
            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
          )
        }
      }.toBundle(),
    )

  /**
   * Shares the service lock with handle, so a dismiss cannot interleave with a new call being
   * raised.
   */
  @Synchronized
  private fun dismiss() {
    incoming = null
    notificationShown = false
    // The overlay is cleared only if no new call took over before the post ran.
    main.post { if (incoming == null) clearOverlay() }
    CallRinger.stop()
    getSystemService(NotificationManager::class.java).cancel(INCOMING_ID)
  }

  companion object {
    const val END = "senda.call.END"
    const val CANCEL = "senda.call.CANCEL"
    const val INCOMING_ID = 2011

    /**
     * Companion helpers act only through this reference.
     */
    @Volatile private var instance: CallMonitorService? = null
    // Whether the app UI is currently in the foreground.
    @Volatile var appVisible = false

    /**
     * True when the callback belongs to an old session or a replaced socket.
     */
    private fun stale(round: Int, service: CallMonitorService, serial: Int): Boolean =
      round != service.generation || serial != service.socketSerial.get()

    fun dismissFromApp() {
      instance?.dismiss()
    }

    fun removeIncomingOverlay() {
      // Posted to the main thread, where the overlay lives; instance is read again when the post
      // runs.
      instance?.let { target -> target.main.post { instance?.clearOverlay() } }
    }

    fun isRunning(): Boolean = instance != null
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    // Bumped first so in-flight callbacks and queued work treat themselves as stale.
    generation += 1
    // Tear down blocking OkHttp resources on a separate thread.
    val closingSocket = socket
    socket = null
    networkCallback?.let { callback ->
      try {
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
      } catch (_: Exception) {
      }
    }
    networkCallback = null
    try {
      wakeLock?.takeIf { it.isHeld }?.release()
    } catch (_: Exception) {
    }
    // shutdownNow interrupts the worker and drops queued tasks, after which executeIfAlive and
    // retry schedule nothing.
    worker.shutdownNow()
    dismiss()
    // Socket and connection-pool teardown can block, so it runs on its own thread rather than in
    // onDestroy.
    Thread({
      try {
        closingSocket?.cancel()
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
      } catch (e: Exception) {
        Log.w("SendaCall", "Background connection cleanup: ${e.javaClass.simpleName}")
      } finally {
        http.dispatcher.executorService.shutdown()
      }
    }, "senda-call-cleanup").start()
    super.onDestroy()
  }
}
