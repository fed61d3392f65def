/*
 * Checks that Landmarks built by fromCpp, the way native code builds them, place each point by
 * argument position and compare and hash by value.
 */
package com.jalderix.nitro.camera.facedetector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import xyz.gartatra.fromCpp

class LandmarksTest {
  private fun landmarks(noseY: Double): Landmarks {
    // Point i is (i, 0.5), except point 6, which takes noseY; the assertions therefore tie
    // NOSE_BASE to argument 6 and LEFT_CHEEK to argument 0.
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
