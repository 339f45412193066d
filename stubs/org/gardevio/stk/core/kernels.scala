// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.kernels

import breeze.linalg.DenseMatrix
import org.gardevio.stk.core.geometry._

trait MatrixValuedPDKernel[D <: Dim, DO <: Dim] {
  def apply(x: Point[D], y: Point[D]): DenseMatrix[Double]
}

// scale * exp(-|x - y|^2 / sigma^2), the same on each coordinate and none across them
case class GaussianKernel3D(sigma: Double, scale: Double = 1.0) extends MatrixValuedPDKernel[ThreeD, ThreeD] {
  def apply(x: Point[ThreeD], y: Point[ThreeD]) = {
    val d = (x - y).norm
    DenseMatrix.eye[Double](3) * (scale * math.exp(-d * d / (sigma * sigma)))
  }
}
