// Stand-in for the Senda server (the product's own /v1 API, not to be had here), on okhttp's
// MockWebServer: in-memory users, contacts, messages and calls, bearer tokens (401 on a wrong one)
// and the /v1/ws socket that pushes message, call_state, messages_read and contacts_changed. The
// assistant user answers each message with text made from it. Methods at the bottom play the other
// user: send a message, read, ring a call, end it.
package server

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SendaServer : Dispatcher() {
    class User(val id: Long, val name: String, var token: String)

    private val web = MockWebServer()
    private val users = mutableListOf<User>()
    private val contacts = mutableMapOf<Long, MutableSet<Long>>()
    private val messages = mutableListOf<JSONObject>()
    private val read = mutableSetOf<Long>()
    private val calls = linkedMapOf<String, JSONObject>()
    private val sockets = CopyOnWriteArrayList<Pair<User, WebSocket>>()
    /** Every request as "METHOD path body", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()
    val assistant: User

    /** The connections accepted, so that a test can drop them as a network failure would. */
    private val accepted = CopyOnWriteArrayList<Socket>()

    init {
        web.dispatcher = this
        web.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { accepted += it }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
        }
        web.start()
        assistant = user("声达助手")
    }

    val url: String get() = web.url("/").toString().trimEnd('/')

    @Synchronized fun user(name: String) = User(users.size + 1L, name, "token-${users.size + 1}").also { users += it }

    @Synchronized fun befriend(a: User, b: User) {
        contacts.getOrPut(a.id) { mutableSetOf() } += b.id
        contacts.getOrPut(b.id) { mutableSetOf() } += a.id
        push(a, JSONObject().put("type", "contacts_changed"))
        push(b, JSONObject().put("type", "contacts_changed"))
    }

    fun online(user: User) = sockets.any { it.first === user }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val body = request.body.readUtf8()
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        requests += "${request.method} $path $body token=$token"
        val me = synchronized(this) { users.firstOrNull { it.token == token } } ?: return MockResponse().setResponseCode(401)
        val route = path.substringBefore('?')
        val query = path.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        if (route == "/v1/ws") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { sockets += me to webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.removeIf { it.second === webSocket } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { sockets.removeIf { it.second === webSocket } }
        })
        return synchronized(this) {
            when {
                route == "/v1/assistant" -> json(JSONObject().put("id", assistant.id))
                route == "/v1/contacts" -> json(JSONArray(contactsOf(me).map { JSONObject().put("id", it.id).put("name", it.name) }))
                route == "/v1/messages" && request.method == "POST" -> {
                    val input = JSONObject(body)
                    val to = users.first { it.id == input.getLong("recipient_id") }
                    json(send(me, to, input.getString("body")))
                }
                route == "/v1/messages" -> {
                    val peer = query["peer_id"]?.toLong()
                    val after = query["after_id"]?.toLongOrNull() ?: 0L
                    json(JSONArray(messages.filter { between(it, me.id, peer) && it.getLong("id") > after }))
                }
                route == "/v1/unread" -> json(JSONArray(unread(me).groupBy { it.getLong("sender_id") }
                    .map { (sender, rows) -> JSONObject().put("sender_id", sender).put("count", rows.size) }))
                route == "/v1/conversations" -> json(JSONArray(contactsOf(me).mapNotNull { contact ->
                    messages.lastOrNull { between(it, me.id, contact.id) }?.let {
                        JSONObject().put("contact", JSONObject().put("id", contact.id).put("name", contact.name)).put("message", it)
                    }
                }))
                route == "/v1/calls/current" -> MockResponse().setBody(calls.values.lastOrNull { call ->
                    call.getString("state") == "ringing" && (call.getJSONObject("caller").getLong("id") == me.id ||
                        call.getJSONObject("callee").getLong("id") == me.id)
                }?.toString() ?: "null")
                route.startsWith("/v1/calls/") && request.method == "POST" -> {
                    val call = calls[route.removePrefix("/v1/calls/")] ?: return MockResponse().setResponseCode(404)
                    if (JSONObject(body).optString("action") == "end") json(end(call.getString("id"))) else MockResponse().setResponseCode(400)
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun contactsOf(user: User) = users.filter { it.id in contacts[user.id].orEmpty() }

    private fun between(message: JSONObject, a: Long, b: Long?) =
        message.getLong("sender_id") == a && message.getLong("recipient_id") == b ||
            message.getLong("sender_id") == b && message.getLong("recipient_id") == a

    private fun unread(user: User) = messages.filter { it.getLong("recipient_id") == user.id && it.getLong("id") !in read }

    private fun push(user: User, envelope: JSONObject) {
        sockets.filter { it.first === user }.forEach { it.second.send(envelope.toString()) }
    }

    private fun call(id: String, state: String, caller: User, callee: User) = JSONObject().put("id", id).put("state", state)
        .put("caller", JSONObject().put("id", caller.id).put("name", caller.name))
        .put("callee", JSONObject().put("id", callee.id).put("name", callee.name))

    // The other user's side.

    /** [from] sends [body] to [to]; [to]'s sockets get it. The assistant replies to what it is sent. */
    @Synchronized fun send(from: User, to: User, body: String): JSONObject {
        val message = JSONObject().put("id", messages.size + 1L).put("sender_id", from.id).put("recipient_id", to.id)
            .put("body", body).put("created_at", System.currentTimeMillis())
        messages += message
        push(to, JSONObject().put("type", "message").put("message", message))
        if (to === assistant) send(assistant, from, "好的，已收到：$body")
        return message
    }

    /** [reader] has read what [peer] sent; [reader]'s sockets hear of it. */
    @Synchronized fun markRead(reader: User, peer: User) {
        messages.filter { it.getLong("sender_id") == peer.id && it.getLong("recipient_id") == reader.id }.forEach { read += it.getLong("id") }
        push(reader, JSONObject().put("type", "messages_read").put("peer_id", peer.id))
    }

    @Synchronized fun ring(caller: User, callee: User): String {
        val id = "call-${calls.size + 1}"
        calls[id] = call(id, "ringing", caller, callee)
        push(callee, JSONObject().put("type", "call_state").put("call", calls.getValue(id)))
        return id
    }

    @Synchronized fun end(id: String): JSONObject {
        val ringing = calls.getValue(id)
        val users = listOf(ringing.getJSONObject("caller"), ringing.getJSONObject("callee")).map { side -> users.first { it.id == side.getLong("id") } }
        calls[id] = call(id, "ended", users[0], users[1])
        users.forEach { push(it, JSONObject().put("type", "call_state").put("call", calls.getValue(id))) }
        return calls.getValue(id)
    }

    fun state(id: String) = synchronized(this) { calls.getValue(id).getString("state") }

    /** Drops every open connection, as a network failure would. */
    fun dropSockets() {
        accepted.forEach { it.close() }
        accepted.clear()
    }

    fun stop() {
        dropSockets()
        web.shutdown()
    }
}
