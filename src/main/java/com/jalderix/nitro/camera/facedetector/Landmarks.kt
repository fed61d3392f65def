/*
 * Holds ten optional points under fixed landmark names, with value equality and hashing written
 * out field by field, and a static factory that builds an instance from all ten. The annotations
 * keep the class, its companion and the factory from being stripped or renamed by code shrinking,
 * since the factory is private and has no caller in this file and so is reached only by name.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
data class Landmarks(val LEFT_CHEEK: Point?, val LEFT_EAR: Point?, val LEFT_EYE: Point?, val MOUTH_BOTTOM: Point?, val MOUTH_LEFT: Point?, val MOUTH_RIGHT: Point?, val NOSE_BASE: Point?, val RIGHT_CHEEK: Point?, val RIGHT_EAR: Point?, val RIGHT_EYE: Point?) {
  /**
   * Compares the ten fields pairwise; a field that is null on both sides counts as equal, while
   * null on one side only does not.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Landmarks) return false
    return java.util.Objects.deepEquals(LEFT_CHEEK, other.LEFT_CHEEK) &&
      java.util.Objects.deepEquals(LEFT_EAR, other.LEFT_EAR) &&
      java.util.Objects.deepEquals(LEFT_EYE, other.LEFT_EYE) &&
      java.util.Objects.deepEquals(MOUTH_BOTTOM, other.MOUTH_BOTTOM) &&
      java.util.Objects.deepEquals(MOUTH_LEFT, other.MOUTH_LEFT) &&
      java.util.Objects.deepEquals(MOUTH_RIGHT, other.MOUTH_RIGHT) &&
      java.util.Objects.deepEquals(NOSE_BASE, other.NOSE_BASE) &&
      java.util.Objects.deepEquals(RIGHT_CHEEK, other.RIGHT_CHEEK) &&
      java.util.Objects.deepEquals(RIGHT_EAR, other.RIGHT_EAR) &&
      java.util.Objects.deepEquals(RIGHT_EYE, other.RIGHT_EYE)
  }

  /**
   * Hashes the same ten fields in the same order as equals, so equal instances hash equal; a new
   * field must be added to both methods.
   */
  override fun hashCode(): Int {
    return arrayOf<Any?>(LEFT_CHEEK, LEFT_EAR, LEFT_EYE, MOUTH_BOTTOM, MOUTH_LEFT, MOUTH_RIGHT, NOSE_BASE, RIGHT_CHEEK, RIGHT_EAR, RIGHT_EYE).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  private companion object {
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(LEFT_CHEEK: Point?, LEFT_EAR: Point?, LEFT_EYE: Point?, MOUTH_BOTTOM: Point?, MOUTH_LEFT: Point?, MOUTH_RIGHT: Point?, NOSE_BASE: Point?, RIGHT_CHEEK: Point?, RIGHT_EAR: Point?, RIGHT_EYE: Point?): Landmarks {
      @Suppress("UNCHECKED_CAST")
      return Landmarks(LEFT_CHEEK, LEFT_EAR, LEFT_EYE, MOUTH_BOTTOM, MOUTH_LEFT, MOUTH_RIGHT, NOSE_BASE, RIGHT_CHEEK, RIGHT_EAR, RIGHT_EYE)
    }
  }
}
