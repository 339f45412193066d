// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.numerics

import breeze.linalg.DenseVector
import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.mesh.TriangleMesh
import org.gardevio.stk.core.registration.TransformationSpace.ParameterVector

import scala.util.Random

trait Sampler[D <: Dim, Pt] {
  def numberOfPoints: Int
  // each point with the density that it was drawn with
  def sample: IndexedSeq[(Pt, Double)]
}

// mesh points, drawn anew on each call
class RandomMeshSampler3D(mesh: TriangleMesh, val numberOfPoints: Int, seed: Int) extends Sampler[ThreeD, Point[ThreeD]] {
  private val random = new Random(seed)
  def sample = IndexedSeq.fill(numberOfPoints)((mesh.points(random.nextInt(mesh.points.size)), 1.0 / mesh.points.size))
}

// mesh points, drawn once
class FixedPointsMeshSampler3D(mesh: TriangleMesh, numberOfPoints: Int, seed: Int)
  extends RandomMeshSampler3D(mesh, numberOfPoints, seed) {
  override val sample = super.sample
}

// points drawn once, uniformly over the surface area
class FixedPointsUniformMeshSampler3D(mesh: TriangleMesh, val numberOfPoints: Int, seed: Int) extends Sampler[ThreeD, Point[ThreeD]] {
  val sample = {
    val random = new Random(seed)
    val triangles = mesh.cells.map { case (a, b, c) => (mesh.points(a), mesh.points(b) - mesh.points(a), mesh.points(c) - mesh.points(a)) }
    val areas = triangles.map { case (_, u, v) =>
      val Array(a, b, c) = u.data
      val Array(d, e, f) = v.data
      new Vector[ThreeD](Array(b * f - c * e, c * d - a * f, a * e - b * d)).norm / 2
    }
    val cumulated = areas.scanLeft(0.0)(_ + _).tail
    IndexedSeq.fill(numberOfPoints) {
      val (p, u, v) = triangles(cumulated.indexWhere(_ >= random.nextDouble * cumulated.last))
      val (s, t) = (random.nextDouble, random.nextDouble)
      // a point of the parallelogram's far half is folded back into the triangle
      val point = if (s + t > 1) p + u * (1 - s) + v * (1 - t) else p + u * s + v * t
      (point, 1 / cumulated.last)
    }
  }
}

case class IntegratorConfiguration[D <: Dim](sampler: Sampler[D, Point[D]])

class Integrator[D <: Dim](configuration: IntegratorConfiguration[D]) {
  // Monte Carlo: the mean of f(x) / density(x) over the sampled points
  def integrate(f: Point[D] => DenseVector[Double]): DenseVector[Double] = {
    val samples = configuration.sampler.sample
    samples.par.map { case (x, density) => f(x) / density }.reduce(_ + _) / samples.size.toDouble
  }
}

trait Optimizer {
  case class State(iteration: Int, value: Float, gradient: DenseVector[Float], parameters: ParameterVector, stepLength: Float)

  // one state an iteration, with the cost's value and gradient at its parameters
  def iterations(x0: ParameterVector, cost: ParameterVector => (Float, DenseVector[Float])): Iterator[State]
}

case class GradientDescentOptimizer(numberOfIterations: Int, stepLength: Double) extends Optimizer {
  def iterations(x0: ParameterVector, cost: ParameterVector => (Float, DenseVector[Float])) = {
    var x = x0
    Iterator.range(0, numberOfIterations).map { i =>
      val (value, gradient) = cost(x)
      val state = State(i, value, gradient, x, stepLength.toFloat)
      x = x - gradient * stepLength.toFloat
      state
    }
  }
}
