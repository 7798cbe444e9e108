/*
 * Hello packs a flags byte, a tag count and up to eight 8-byte tags; decode rejects any other
 * length, so two tags need exactly 18 bytes.
 */
package expo.modules.safelifenative.mesh

class Hello(val flags: Int, val tags: List<ByteArray>) {
  fun encode(): ByteArray {
    val list = tags.take(8)
    return Bytes.concat(Bytes.u8(flags), Bytes.u8(list.size), *list.toTypedArray())
  }

  companion object {
    fun decode(b: ByteArray): Hello? {
      if (b.size < 2) return null
      val n = Bytes.readU8(b, 1)
      if (n > 8 || b.size != 2 + n * 8) return null
      return Hello(
        Bytes.readU8(b, 0),
        List(n) { Bytes.slice(b, 2 + it * 8, 10 + it * 8) },
      )
    }
  }
}
