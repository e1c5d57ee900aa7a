// Stand-in for the hosts the app talks to, one program serving https on 127.0.0.1:443:
//  - identity.example: the Candado identity server (device register, signed v1/v2 calls, Neshamá
//    readiness, send and feed, and the check of the signed resolve envelopes the backend receives);
//  - backend.example: the panic backend (/panico/api/angelguard/*.php), and the Guía link page, a
//    sign-in service, here a plain page that hands back angelguard://bind?bind=TOKEN for its one
//    Guía account;
//  - updates.example: the update repository, the files of one folder.
// Runs and tests point the names at this machine with jdk.net.hosts.file (stubs/hosts).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Arguments: the PKCS12 key store of the TLS key, the folder of the update repository. It stops
 * when its standard input closes, as it does when the JVM that started it ends.
 */
fun main(args: Array<String>) {
    StandInServer(File(args[1])).start(File(args[0]), 443)
    println("ready")
    while (System.`in`.read() >= 0) continue
    exitProcess(0)
}

class StandInServer(private val descargas: File) {

    private class Refused(val code: Int, detail: String) : Exception(detail)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null)

    private class Device(val key: PublicKey, val userId: Int)

    private class Event(val id: String, val userId: Int, val type: String, val payload: JSONObject, val createdAt: Instant)

    private val devices = HashMap<String, Device>()
    private val nonces = HashSet<String>()
    private val events = ArrayList<Event>()
    /** Tokens the Guía link page issued, with whether they were used. */
    private val tokens = HashMap<String, Boolean>()
    /** Candado user id → the comercio of the Guía account it is linked to. */
    private val links = HashMap<Int, String>()
    private val enrolled = HashSet<Int>()
    private val openAlerts = HashMap<Int, String>()
    private var lastUserId = 1000
    private var lastEventId = 0
    private var lastAlertId = 0

    fun start(keyStore: File, port: Int) {
        val password = "angelguard".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val reply = synchronized(this) {
            try {
                when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                    "identity.example" -> candado(ex, body)
                    "backend.example" -> backend(ex, body)
                    "updates.example" -> updates(ex)
                    else -> throw Refused(404, "host desconocido")
                }
            } catch (e: Refused) {
                json(e.code, JSONObject().put("ok", false).put("detail", e.message))
            } catch (e: Exception) {
                json(400, JSONObject().put("ok", false).put("detail", "pedido inválido: ${e.message}"))
            }
        }
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    // ─── Candado ───

    private fun candado(ex: HttpExchange, body: ByteArray): Reply {
        val path = ex.requestURI.rawPath
        if (path == "/v1/identity/app/register" && ex.requestMethod == "POST") return register(JSONObject(String(body)))
        val caller = signer(ex, body)
        return when (path) {
            "/v1/neshama/readiness" -> json(200, JSONObject().put("status", "ready").put("capability", query(ex)["capability"]))
            "/v1/neshama/send" -> send(JSONObject(String(body)))
            "/v1/neshama/feed" -> feed(caller, query(ex))
            else -> throw Refused(404, "ruta desconocida")
        }
    }

    private fun register(req: JSONObject): Reply {
        val deviceId = req.getString("device_id")
        val pem = req.getString("public_key_pem")
        if (deviceId != "android-" + sha256Hex(pem.toByteArray()).take(32)) throw Refused(400, "device_id no corresponde a la llave")
        devices[deviceId]?.let {
            return json(409, JSONObject().put("ok", false).put("user_id", it.userId).put("detail", "device ya registrado"))
        }
        val der = Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val device = Device(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)), ++lastUserId)
        devices[deviceId] = device
        return json(200, JSONObject().put("ok", true).put("user_id", device.userId).put("device_id", deviceId))
    }

    /** The device of a signed call: v1 signs the path with its query, v2 the query apart and a nonce. */
    private fun signer(ex: HttpExchange, body: ByteArray): Device {
        val h = ex.requestHeaders
        val device = devices[h.getFirst("x-device-id")] ?: throw Refused(401, "device desconocido")
        val uri = ex.requestURI
        val head = "${h.getFirst("x-timestamp")}\n${ex.requestMethod}\n${uri.rawPath}"
        val nonce = h.getFirst("x-nonce")
        val message = when (h.getFirst("x-signature-version")) {
            "1" -> head + (uri.rawQuery?.let { "?$it" } ?: "") + "\n" + sha256Hex(body)
            "2" -> "$head\n${uri.rawQuery ?: ""}\n${sha256Hex(body)}\n$nonce"
            else -> throw Refused(401, "versión de firma desconocida")
        }
        if (!verifies(device.key, message, h.getFirst("x-signature"))) throw Refused(401, "firma inválida")
        if (nonce != null && !nonces.add(nonce)) throw Refused(401, "nonce repetido")
        return device
    }

    /** As /v1/device/resolve would: the v2 signature over body_b64, a fresh nonce, claims in date. */
    private fun resolve(envelope: JSONObject?): Device {
        val headers = envelope?.optJSONObject("headers") ?: throw Refused(401, "falta resolve")
        val device = devices[headers.optString("x-device-id")] ?: throw Refused(401, "device no registrado en Candado")
        val claimsBytes = Base64.getDecoder().decode(envelope.getString("body_b64"))
        val nonce = headers.getString("x-nonce")
        val message = listOf(
            headers.getString("x-timestamp"), envelope.getString("method"), envelope.getString("path"),
            envelope.optString("query"), sha256Hex(claimsBytes), nonce,
        ).joinToString("\n")
        if (headers.optString("x-signature-version") != "2" || !verifies(device.key, message, headers.optString("x-signature"))) {
            throw Refused(401, "firma resolve inválida")
        }
        if (Instant.parse(JSONObject(String(claimsBytes)).getString("expires_at")) < Instant.now()) throw Refused(401, "resolve vencido")
        if (!nonces.add(nonce)) throw Refused(401, "nonce repetido")
        return device
    }

    private fun send(req: JSONObject): Reply {
        val target = req.getJSONObject("target")
        if (target.optString("target_type") != "user") throw Refused(400, "solo target_type user")
        val event = notify(target.getString("target_id").toInt(), req.getString("event_type"), req.getJSONObject("payload"))
        return json(200, JSONObject().put("ok", true).put("event_id", event.id).put("created_at", event.createdAt.toString()))
    }

    private fun feed(caller: Device, q: Map<String, String>): Reply {
        val list = JSONArray()
        events.asReversed()
            .filter { it.userId == caller.userId && it.type == q["event_type"] }
            .take(q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 50)
            .forEach {
                list.put(JSONObject().put("event_id", it.id).put("event_type", it.type)
                    .put("payload", it.payload).put("created_at", it.createdAt.toString()))
            }
        return json(200, JSONObject().put("events", list))
    }

    private fun notify(userId: Int, type: String, payload: JSONObject): Event =
        Event("evt_${++lastEventId}", userId, type, payload, Instant.now()).also { events += it }

    // ─── Backend de pánico y Guía ───

    private fun backend(ex: HttpExchange, body: ByteArray): Reply {
        val path = ex.requestURI.rawPath
        if (path == "/auth/vincular_candado.php") {
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = false
            val scheme = query(ex)["return_scheme"] ?: "angelguard"
            return Reply(302, ByteArray(0), "text/plain", location = "$scheme://bind?bind=$token")
        }
        val action = path.removePrefix(API)
        if (action == path || ex.requestMethod != "POST") throw Refused(404, "ruta desconocida")
        val req = JSONObject(String(body))
        val user = resolve(req.optJSONObject("resolve")).userId
        return when (action) {
            "estado.php" -> json(200, panel(user))
            "vincular.php" -> vincular(user, req)
            "enrolar.php" -> {
                if (user !in links) throw Refused(409, "sin vínculo Guía: vinculá antes de enrolar")
                enrolled += user
                json(200, JSONObject().put("ok", true).put("enrolado", true))
            }
            "desenrolar.php" -> {
                enrolled -= user
                json(200, JSONObject().put("ok", true).put("enrolado", false))
            }
            "disparar.php" -> {
                if (user !in enrolled) throw Refused(409, "device no enrolado en la red")
                val alertId = "alr_${++lastAlertId}"
                openAlerts[user] = alertId
                circle(user, JSONObject().put("kind", "sos_remoto").put("title", "Alerta en el círculo")
                    .put("body", "SOS en ${links[user]}").put("alert_id", alertId))
                json(200, JSONObject().put("ok", true).put("alerta_id", alertId))
            }
            "cancelar.php" -> {
                val alertId = openAlerts.remove(user) ?: throw Refused(409, "sin alerta abierta")
                circle(user, JSONObject().put("kind", "ok").put("title", "Todo bien")
                    .put("body", "Alerta cancelada en ${links[user]}").put("alert_id", alertId))
                json(200, JSONObject().put("ok", true).put("alerta_id", alertId))
            }
            else -> throw Refused(404, "ruta desconocida")
        }
    }

    private fun vincular(user: Int, req: JSONObject): Reply {
        if (req.has("bind")) {
            val token = req.getString("bind")
            when (tokens[token]) {
                null -> throw Refused(400, "token de vínculo desconocido")
                true -> throw Refused(409, "token de vínculo ya usado")
                false -> tokens[token] = true
            }
        } else if (req.optInt("confirmar_usuario_id") != GUIA_USER_ID) {
            throw Refused(404, "usuario Guía inexistente")
        }
        links[user] = COMERCIO
        return json(200, JSONObject().put("ok", true).put("vinculada", true).put("guia_usuario_id", GUIA_USER_ID))
    }

    private fun panel(user: Int): JSONObject {
        val guia = JSONObject().put("vinculada", user in links).put("enrolado", user in enrolled)
        links[user]?.let { guia.put("comercio", JSONObject().put("nombre", it)) }
        return JSONObject().put("ok", true)
            .put("candado", JSONObject().put("ok", true).put("nombre", "Usuario Candado $user"))
            .put("guia", guia)
            .put("estado", if (user in enrolled) "enrolado" else if (user in links) "listo" else "sin_vinculo")
    }

    /** A Neshamá notice to the other enrolled users of the same comercio. */
    private fun circle(from: Int, payload: JSONObject) {
        enrolled.filter { it != from && links[it] == links[from] }.forEach { notify(it, "angelguard_notice", payload) }
    }

    // ─── Repo de descargas ───

    private fun updates(ex: HttpExchange): Reply {
        val name = ex.requestURI.rawPath.removePrefix("/descargas/")
        val file = File(descargas, name)
        if (name.contains('/') || !file.isFile) throw Refused(404, "no existe")
        return Reply(200, file.readBytes(), "application/octet-stream")
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun verifies(key: PublicKey, message: String, signature: String?): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (_: Exception) {
        false
    }

    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())

    private fun sha256Hex(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    companion object {
        const val API = "/panico/api/angelguard/"
        /** The one Guía account, and its comercio. */
        const val GUIA_USER_ID = 501
        const val COMERCIO = "Kiosco Central"
    }
}
