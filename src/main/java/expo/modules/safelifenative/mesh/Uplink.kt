package expo.modules.safelifenative.mesh

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay server's upload: POST {apiBase}/mesh/uplink with "Authorization: Bearer <relay token>"
 * and {"packets": [base64 device packet, ...]}; the answer is {"statuses": [one per packet, in
 * order], "replies": [base64 server packet, ...]}.
 */
object Uplink {
  const val MAX_PACKETS = 32
  const val MAX_BYTES = 16 * 1024
  private const val TIMEOUT_MS = 15_000

  class Result(val code: Int, val statuses: List<String?>, val replies: List<ByteArray>, val bytes: Long)

  /** Contiguous runs of the packets, in order, each within MAX_PACKETS and MAX_BYTES. */
  fun batches(packets: List<ByteArray>): List<List<ByteArray>> {
    val out = ArrayList<List<ByteArray>>()
    var run = ArrayList<ByteArray>()
    var size = 0
    for (p in packets) {
      if (run.isNotEmpty() && (run.size >= MAX_PACKETS || size + p.size > MAX_BYTES)) {
        out.add(run)
        run = ArrayList()
        size = 0
      }
      run.add(p)
      size += p.size
    }
    if (run.isNotEmpty()) out.add(run)
    return out
  }

  /** Null when the server cannot be reached or its answer cannot be read. */
  fun post(apiBase: String, token: String, packets: List<ByteArray>): Result? {
    if (apiBase.isEmpty()) return null
    val body = JSONObject().put("packets", JSONArray(packets.map { MeshStore.b64(it) })).toString().toByteArray()
    return try {
      val conn = URL(apiBase.trimEnd('/') + "/mesh/uplink").openConnection() as HttpURLConnection
      try {
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        val answer = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        val o = if (code == 200) JSONObject(String(answer, Charsets.UTF_8)) else JSONObject()
        val statuses = o.optJSONArray("statuses") ?: JSONArray()
        val replies = o.optJSONArray("replies") ?: JSONArray()
        Result(
          code,
          List(statuses.length()) { if (statuses.isNull(it)) null else statuses.getString(it) },
          List(replies.length()) { MeshStore.b64(replies.getString(it)) }.filterNotNull(),
          (body.size + answer.size).toLong(),
        )
      } finally {
        conn.disconnect()
      }
    } catch (e: Exception) {
      null
    }
  }
}
