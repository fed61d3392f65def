package com.jalderix.nitro.camera.facedetector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LandmarksTest {
  /** Builds a value as Nitro's C++ side does, through the private static fromCpp. */
  private inline fun <reified T> fromCpp(vararg args: Any?): T {
    val types = args.map { if (it is Double) Double::class.javaPrimitiveType else Point::class.java }
    val method = T::class.java.getDeclaredMethod("fromCpp", *types.toTypedArray())
    method.isAccessible = true
    return method.invoke(null, *args) as T
  }

  private fun landmarks(noseY: Double): Landmarks {
    val points = (0 until 10).map { fromCpp<Point>(it.toDouble(), if (it == 6) noseY else 0.5) }
    return fromCpp(*points.toTypedArray())
  }

  @Test fun fromCppBuildsLandmarksThatCompareAndHashByContent() {
    val a = landmarks(noseY = 2.0)
    assertEquals(Point(6.0, 2.0), a.NOSE_BASE)
    assertEquals(Point(0.0, 0.5), a.LEFT_CHEEK)
    assertEquals(landmarks(noseY = 2.0), a)
    assertEquals(landmarks(noseY = 2.0).hashCode(), a.hashCode())
    assertNotEquals(landmarks(noseY = 3.0), a)
  }
}
