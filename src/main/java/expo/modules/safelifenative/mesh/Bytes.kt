/*
 * Provides the byte-level codec the mesh messages use: big-endian fixed-width integer writers and
 * readers, concatenation, slicing, lowercase hex and UUID conversion, SHA-256 and a zero check.
 * Readers mask each byte with 0xFF so signed Kotlin bytes come back unsigned, and unhex and
 * uuidBytes report bad input as null.
 */
package expo.modules.safelifenative.mesh

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Byte/hex/UUID helpers. Fixed-width unsigned integers are BIG-ENDIAN.
 */
object Bytes {

    fun u8(v: Int): ByteArray = byteArrayOf(v.toByte())

    fun u16(v: Int): ByteArray =
        byteArrayOf((v ushr 8).toByte(), v.toByte())

    /**
     * Keeps only the low 32 bits, because shifting and toByte drop higher bits; for example,
     * u32(0x1_0000_0001) writes 00 00 00 01.
     */
    fun u32(v: Long): ByteArray = byteArrayOf(
        (v ushr 24).toByte(),
        (v ushr 16).toByte(),
        (v ushr 8).toByte(),
        v.toByte(),
    )

    /**
     * Masking first makes a negative Int encode as its two's-complement bits, so -1 becomes ff ff
     * ff ff.
     */
    fun i32(v: Int): ByteArray = u32(v.toLong() and 0xFFFFFFFFL)

    fun readU8(b: ByteArray, off: Int): Int = b[off].toInt() and 0xFF

    fun readU16(b: ByteArray, off: Int): Int =
        (readU8(b, off) shl 8) or readU8(b, off + 1)

    fun readU32(b: ByteArray, off: Int): Long =
        (readU8(b, off).toLong() shl 24) or
            (readU8(b, off + 1).toLong() shl 16) or
            (readU8(b, off + 2).toLong() shl 8) or
            (readU8(b, off + 3).toLong())

    /**
     * Reinterprets the unsigned value as signed, so ff ff ff ff reads back as -1.
     */
    fun readI32(b: ByteArray, off: Int): Int = readU32(b, off).toInt()

    fun concat(vararg parts: ByteArray): ByteArray {
        val total = parts.sumOf { it.size }
        val out = ByteArrayOutputStream(total)
        for (p in parts) out.write(p)
        return out.toByteArray()
    }

    fun slice(b: ByteArray, from: Int, to: Int): ByteArray = b.copyOfRange(from, to)

    // Constant-time equality; false if either side is null.
    fun equal(a: ByteArray?, b: ByteArray?): Boolean {
        if (a == null || b == null) return false
        return MessageDigest.isEqual(a, b)
    }

    private const val HEX = "0123456789abcdef"

    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            val v = x.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    fun unhex(s: String): ByteArray? {
        val clean = s.trim().lowercase()
        // Odd-length input cannot form whole bytes and is rejected; trim and lowercase let padded
        // or uppercase hex parse.
        if (clean.length % 2 != 0) return null
        val out = ByteArray(clean.length / 2)
        var i = 0
        while (i < out.size) {
            val hi = HEX.indexOf(clean[i * 2])
            val lo = HEX.indexOf(clean[i * 2 + 1])
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
            i++
        }
        return out
    }

    /** Parse a UUID string (hyphens optional) → 16 raw bytes, or null. */
    fun uuidBytes(id: String): ByteArray? {
        val hex = id.replace("-", "")
        val raw = unhex(hex) ?: return null
        // Well-formed hex of the wrong length, such as 15 bytes, still yields null.
        return if (raw.size == 16) raw else null
    }

    /** 16 bytes → lowercase hyphenated UUID string. */
    fun uuidString(b: ByteArray): String {
        val h = hex(b)
        // Splits the hex into 8-4-4-4-12 groups; input shorter than 10 bytes makes substring
        // throw.
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20)}"
    }

    fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * An empty array counts as zero, since all() holds vacuously.
     */
    fun isZero(b: ByteArray): Boolean = b.all { it.toInt() == 0 }
}
