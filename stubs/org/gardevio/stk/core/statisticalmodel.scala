// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.statisticalmodel

import breeze.linalg.{DenseMatrix, DenseVector, det, diag, eigSym, inv}
import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.kernels.MatrixValuedPDKernel
import org.gardevio.stk.core.mesh.TriangleMesh
import org.gardevio.stk.core.numerics.Sampler

case class LowRankGaussianProcessConfiguration[D <: Dim](domain: (Point[D], Point[D]), sampler: Sampler[D, Point[D]],
                                                         mean: Point[D] => Vector[D], kernel: MatrixValuedPDKernel[D, D],
                                                         numBasisFunctions: Int)

class MultivariateNormalDistribution[D <: Dim](mean: DenseVector[Double], covariance: DenseMatrix[Double]) {
  private val inverse = inv(covariance)
  private val normalisation = math.sqrt(math.pow(2 * math.Pi, mean.length) * det(covariance))

  def pdf(v: Vector[D]): Double = {
    val d = DenseVector(v.data.map(_.toDouble)) - mean
    math.exp(-0.5 * (d dot (inverse * d))) / normalisation
  }
}

// The columns of basis(x) are sqrt(lambda_i) phi_i(x): an instance is mean + basis * alpha.
class LowRankGaussianProcess[D <: Dim, DO <: Dim](val mean: Point[D] => Vector[DO],
                                                  val basis: Point[D] => DenseMatrix[Double], val rank: Int) {

  private def plus(v: Vector[DO], d: DenseVector[Double]) = new Vector[DO](Array.tabulate(d.length)(i => (v.data(i) + d(i)).toFloat))

  def instance(alpha: DenseVector[Float]): Point[D] => Vector[DO] = x => plus(mean(x), basis(x) * alpha.map(_.toDouble))

  def marginal(x: Point[D]) = {
    val b = basis(x)
    new MultivariateNormalDistribution[DO](DenseVector(mean(x).data.map(_.toDouble)), b * b.t)
  }

  // the same process, with its mean and basis kept at the given points
  def specializeForPoints(points: IndexedSeq[Point[D]]): LowRankGaussianProcess[D, DO] = {
    val kept = points.map(p => (p, (mean(p), basis(p)))).toMap
    new LowRankGaussianProcess[D, DO](x => kept.get(x).fold(mean(x))(_._1), x => kept.get(x).fold(basis(x))(_._2), rank)
  }

  // Conditioned on observed deformations with Gaussian noise, alpha ~ N(m, S) with
  // S = (I + B'B / sigma^2)^-1 and m = S B' (y - mean) / sigma^2; with S = L L' the posterior
  // instances are mean + B m + B L alpha.
  def posterior(trainingData: IndexedSeq[(Point[D], Vector[DO])], sigma: Double): LowRankGaussianProcess[D, DO] = {
    val b = DenseMatrix.vertcat(trainingData.map(t => basis(t._1)): _*)
    val y = DenseVector(trainingData.flatMap { case (x, v) => v.data.zip(mean(x).data).map { case (o, m) => (o - m).toDouble } }.toArray)
    val a = DenseMatrix.eye[Double](rank) + b.t * b / (sigma * sigma)
    val eig = eigSym((a + a.t) * 0.5)
    val l = eig.eigenvectors * diag(eig.eigenvalues.map(e => 1 / math.sqrt(e)))
    val m = l * (l.t * (b.t * y)) / (sigma * sigma)
    new LowRankGaussianProcess[D, DO](x => plus(mean(x), basis(x) * m), x => basis(x) * l, rank)
  }
}

class LowRankGaussianProcess3D(mean: Point[ThreeD] => Vector[ThreeD], basis: Point[ThreeD] => DenseMatrix[Double], rank: Int)
  extends LowRankGaussianProcess[ThreeD, ThreeD](mean, basis, rank)

object LowRankGaussianProcess {
  // Nystrom: the eigenpairs (lambda, u) of the kernel matrix K at the sampler's points X give
  // sqrt(lambda_i) phi_i(x) = k(x, X) u_i / sqrt(lambda_i).
  def createLowRankGaussianProcess3D(config: LowRankGaussianProcessConfiguration[ThreeD]): LowRankGaussianProcess3D = {
    val xs = config.sampler.sample.map(_._1)
    def k(x: Point[ThreeD]) = DenseMatrix.horzcat(xs.map(config.kernel(x, _)): _*)
    val kxx = DenseMatrix.vertcat(xs.map(k): _*)
    val eig = eigSym((kxx + kxx.t) * 0.5)
    val top = (0 until kxx.rows).reverse.take(config.numBasisFunctions)
    val w = DenseMatrix.tabulate(kxx.rows, top.size)((i, j) => eig.eigenvectors(i, top(j)) / math.sqrt(eig.eigenvalues(top(j))))
    new LowRankGaussianProcess3D(config.mean, x => k(x) * w, top.size)
  }
}

case class StatisticalMeshModel(mesh: TriangleMesh, gp: LowRankGaussianProcess[ThreeD, ThreeD]) {
  def instance(alpha: DenseVector[Float]): TriangleMesh = {
    val deformation = gp.instance(alpha)
    mesh.warp(x => x + deformation(x))
  }

  def posterior(trainingData: IndexedSeq[(Point[ThreeD], Vector[ThreeD])], sigma: Double) =
    StatisticalMeshModel(mesh, gp.posterior(trainingData, sigma))
}
