/*
 * Holds a rectangle read from JSON. validated rejects objects with extra or missing keys,
 * non-numeric or non-finite values, or out-of-range values.
 */
package com.garroza.makeitmove

import org.json.JSONObject
import kotlin.math.abs

data class NativeChromeFrame(
  val x: Double,
  val y: Double,
  val width: Double,
  val height: Double
) {
  companion object {
    // Accepts only an object with exactly the four finite, bounded fields.
    fun validated(value: Any?): NativeChromeFrame? {
      val fields = value as? JSONObject ?: return null
      if (fields.keys().asSequence().toSet() != setOf("x", "y", "width", "height")) return null
      fun number(key: String): Double? = (fields.opt(key) as? Number)
        ?.toDouble()
        ?.takeIf(Double::isFinite)
      fun bounded(axis: Double?, size: Double?): Boolean = axis != null &&
        size != null &&
        abs(axis) <= 16_384.0 &&
        size in 0.0..16_384.0
      // Positions may be negative down to -16384, but sizes must fall in 0..16384; for example,
      // x=-20 with width=100 passes, while width=-1 fails.
      val x = number("x").takeIf { bounded(it, number("width")) } ?: return null
      val y = number("y").takeIf { bounded(it, number("height")) } ?: return null
      // The non-null assertion cannot fail, because bounded already required width and height to
      // be non-null.
      val width = number("width")!!
      val height = number("height")!!
      return NativeChromeFrame(x, y, width, height)
    }
  }
}
