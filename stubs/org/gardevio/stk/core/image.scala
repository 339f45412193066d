// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.image

import org.gardevio.stk.core.geometry._

class ContinuousScalarImage[D <: Dim](val value: Point[D] => Float, val gradient: Point[D] => Vector[D])
class ContinuousScalarImage3D(value: Point[ThreeD] => Float, gradient: Point[ThreeD] => Vector[ThreeD])
  extends ContinuousScalarImage[ThreeD](value, gradient)

// values run along x first, then y, then z
case class DiscreteScalarImage2D[A](origin: Point[TwoD], spacing: Vector[TwoD], size: IndexedSeq[Int], values: IndexedSeq[A])
case class DiscreteScalarImage3D[A](origin: Point[ThreeD], spacing: Vector[ThreeD], size: IndexedSeq[Int], values: IndexedSeq[A])
