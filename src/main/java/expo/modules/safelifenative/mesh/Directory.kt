/*
 * Looks up circles, members and devices by hex id and matches received circle tags to circles for
 * a given time. circlesForTag reads per-bucket tag lists through a small synchronized cache, and
 * advertTag picks one tag per bucket.
 */
package expo.modules.safelifenative.mesh

class Directory(val circles: List<DirCircle>) {
  fun circle(id: String): DirCircle? {
    val h = id.replace("-", "").lowercase()
    return circles.firstOrNull { it.idHex == h }
  }

  fun device(deviceHex: String): DirDevice? = circles.firstNotNullOfOrNull { c -> c.members.firstNotNullOfOrNull { m -> m.devices.find { it.idHex == deviceHex } } }
  fun memberOf(deviceHex: String): DirMember? = circles.firstNotNullOfOrNull { it.member(deviceHex) }
  fun circlesOf(deviceHex: String): List<DirCircle> = circles.filter { it.member(deviceHex) != null }

  /**
   * Unlike circlesForTag, this checks only the epoch named in the packet, and only at exactly t;
   * the first matching circle wins.
   */
  fun forPacket(keyEpoch: Int, tag: ByteArray, t: Long): Pair<DirCircle, DirEpoch>? {
    for (c in circles) { val e = c.epoch(keyEpoch) ?: continue; if (Bytes.equal(Tags.circleTag(e.key, t), tag)) return c to e }
    return null
  }

  /** Теги всех эпох всех кругов для bucket-а. */
  private val tagCache: HashMap<Long, List<Pair<DirCircle, ByteArray>>> = HashMap()

  /**
   * Serialises access to tagCache; once more than 16 buckets are cached, the whole map is cleared
   * before the new entry goes in.
   */
  @Synchronized
  private fun bucketTags(bucket: Long): List<Pair<DirCircle, ByteArray>> =
    tagCache.getOrPut(bucket) {
      // чистим целиком при росте вместо LRU
      if (tagCache.size > 16) tagCache.clear()
      circles.flatMap { c -> c.epochs.map { e -> c to Tags.circleTag(e.key, Mesh.BUCKET_S * bucket) } }
    }

  /** Сравнивает tag с тегами всех эпох в bucket-ах ±1 от текущего. */
  fun circlesForTag(tag: ByteArray, t: Long): List<DirCircle> {
    // An all-zero tag is what advertTag returns when no circle has a key, so it never matches.
    if (Bytes.isZero(tag)) return emptyList()
    val b = Mesh.bucket(t)
    val out = LinkedHashSet<DirCircle>()
    for (x in longArrayOf(b - 1, b, b + 1)) {
      for ((c, tg) in bucketTags(x)) {
        if (Bytes.equal(tg, tag)) out.add(c)
      }
    }
    return out.toList()
  }
  fun sharedCircles(tags: List<ByteArray>, t: Long): Set<String> = tags.flatMapTo(LinkedHashSet()) { circlesForTag(it, t).map { c -> c.idHex } }

  fun myTags(t: Long): List<ByteArray> = circles.sortedBy { it.idHex }.mapNotNull { it.tag(t) }.take(8)
  fun advertTag(t: Long): ByteArray {
    val cs = circles.filter { it.latest != null }.sortedBy { it.idHex }
    if (cs.isEmpty()) return ByteArray(8)
    // floorMod keeps the index non-negative, so the chosen circle rotates each bucket; for
    // example, with 3 circles, bucket 7 selects index 1.
    return cs[Math.floorMod(Mesh.bucket(t), cs.size.toLong()).toInt()].tag(t) ?: ByteArray(8)
  }

  companion object { val EMPTY = Directory(emptyList()) }
}
