/*
 * Packs a flags byte, an 8-byte circle tag and a 4-byte ephemeral id into the 13-byte advert, and
 * parses it back.
 */
package expo.modules.safelifenative.mesh

/** The 13-byte connectionless advert. */
class AdvertData(val flags: Int, val circleTag: ByteArray, val ephemeralId: Long) {
    fun encode(): ByteArray =
        Bytes.concat(Bytes.u8(flags), circleTag, Bytes.u32(ephemeralId))

    companion object {
        const val SIZE = 13

        fun decode(b: ByteArray?): AdvertData? {
            // Null or any length other than 13 yields null; bytes 1 to 8 become the tag and bytes
            // 9 to 12 the id.
            if (b == null || b.size != SIZE) return null
            return AdvertData(
                flags = Bytes.readU8(b, 0),
                circleTag = Bytes.slice(b, 1, 9),
                ephemeralId = Bytes.readU32(b, 9),
            )
        }
    }
}
