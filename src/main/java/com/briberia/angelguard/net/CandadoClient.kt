package com.briberia.angelguard.net

import com.briberia.angelguard.identity.DeviceCrypto
import com.briberia.angelguard.identity.DeviceResolve
import com.briberia.angelguard.identity.DeviceStore
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente ligero Candado: cada llamada va firmada con la llave del device.
 * v2 firma timestamp, método, path, query, sha256 del body y nonce (como [DeviceResolve]);
 * v1 firma timestamp, método, path con su query y sha256 del body.
 */
class CandadoClient(
    private val crypto: DeviceCrypto,
    private val store: DeviceStore,
    private val candadoBase: String = "https://identity.example",
) {
    /** code 0 o menos: no hubo respuesta HTTP. json es null si el cuerpo no es un objeto JSON. */
    data class Response(val code: Int, val json: JSONObject?, val raw: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun getV1(pathWithQuery: String): Response = call("GET", pathWithQuery, null, null)

    fun postV1(path: String, body: JSONObject): Response = call("POST", path, null, body.toString())

    /**
     * The v2 query is key=value pairs in map order, with each key and value URL-encoded and joined
     * by "&". For example, {"a": "x y"} becomes "a=x+y". The same string is both signed and sent.
     */
    fun getV2(path: String, query: Map<String, String>): Response =
        call("GET", path, query.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }, null)

    /** query null es v1; una query (aunque vacía) es v2. */
    private fun call(method: String, path: String, query: String?, body: String?): Response {
        // With no deviceId, nothing is signed or sent. Code 0 marks this as no HTTP response.
        val deviceId = store.deviceId ?: return Response(0, null, "sin deviceId — falta register")
        return try {
            val timestamp = DeviceResolve.isoNow()
            // A missing body hashes as zero bytes, so a GET still signs a body hash.
            val bodyHash = DeviceResolve.sha256Hex((body ?: "").toByteArray(Charsets.UTF_8))
            val nonce = UUID.randomUUID().toString()
            // A v1 message looks like "ts\nGET\n/v1/x?a=1\nhash", with the query inside the path.
            // v2 adds a query line and a nonce line.
            val message = if (query == null) {
                "$timestamp\n$method\n$path\n$bodyHash"
            } else {
                "$timestamp\n$method\n$path\n$query\n$bodyHash\n$nonce"
            }
            // An empty v2 query still signs an empty query line, but the URL gets no "?".
            val url = candadoBase + path + if (query.isNullOrEmpty()) "" else "?$query"
            val req = Request.Builder()
                .url(url)
                .method(method, body?.toRequestBody(jsonMedia))
                .header("Accept", "application/json")
                .header("x-device-id", deviceId)
                .header("x-timestamp", timestamp)
                .header("x-signature", crypto.signChallenge(message))
                .header("x-signature-version", if (query == null) "1" else "2")
                .apply { if (query != null) header("x-nonce", nonce) }
                .build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A body that is not a JSON object (an array, HTML or empty) leaves json null. raw
                // keeps the text.
                val json = try { JSONObject(raw) } catch (_: Exception) { null }
                Response(resp.code, json, raw)
            }
        } catch (e: Exception) {
            // Any failure in building, signing or sending becomes code 0 with the exception
            // message.
            Response(0, null, e.message ?: "error de red")
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
