/*
 * Holds a landmark's x and y. Native code creates one through the private static fromCpp, and the
 * annotations keep that method from being stripped.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * A landmark's position in the frame.
 */
@DoNotStrip
data class Point(val x: Double, val y: Double) {
  @DoNotStrip
  @Keep
  private companion object {
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(x: Double, y: Double): Point {
      return Point(x, y)
    }
  }
}
