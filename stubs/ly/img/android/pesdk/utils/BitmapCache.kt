// Stands in for the IMG.LY SDK's BitmapCache (ly.img.android.pesdk.utils), which is not served: a cache of at most
// maxSize entries that drops the least recently used one first.
package ly.img.android.pesdk.utils

class BitmapCache<K, V>(private val maxSize: Int) {
  private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > maxSize
  }

  @Synchronized
  fun put(key: K, value: V): V? = map.put(key, value)

  @Synchronized
  operator fun get(key: K): V? = map[key]

  /** The entry of [key], or null. */
  @Synchronized
  fun getEntry(key: K): Map.Entry<K, V>? = map.entries.firstOrNull { it.key == key }
}
