// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.registration

import breeze.linalg.{DenseMatrix, DenseVector}
import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.image.ContinuousScalarImage
import org.gardevio.stk.core.numerics.{Integrator, Optimizer}
import org.gardevio.stk.core.registration.TransformationSpace.ParameterVector
import org.gardevio.stk.core.statisticalmodel.LowRankGaussianProcess

trait Transformation[D <: Dim] extends (Point[D] => Point[D])

trait TransformationSpace[D <: Dim] {
  def parametersDimensionality: Int
  def apply(parameters: ParameterVector): Transformation[D]
  // the derivative of a point's image by the parameters, a row a coordinate
  def takeDerivativeWRTParameters(parameters: ParameterVector): Point[D] => DenseMatrix[Double]
}

object TransformationSpace {
  type ParameterVector = DenseVector[Float]
}

// x -> x + the process's instance at x
class GaussianProcessTransformationSpace3D(val gp: LowRankGaussianProcess[ThreeD, ThreeD]) extends TransformationSpace[ThreeD] {
  def parametersDimensionality = gp.rank
  def apply(parameters: ParameterVector) = new Transformation[ThreeD] {
    private val instance = gp.instance(parameters)
    def apply(x: Point[ThreeD]) = x + instance(x)
  }
  def takeDerivativeWRTParameters(parameters: ParameterVector) = gp.basis
}

class MeanSquaresMetric[D <: Dim](integrator: Integrator[D]) {
  // the integral of (fixed(x) - moving(T(x)))^2, and its gradient by the parameters of T
  def valueAndGradient(fixed: ContinuousScalarImage[D], moving: ContinuousScalarImage[D],
                       space: TransformationSpace[D], parameters: ParameterVector): (Double, DenseVector[Double]) = {
    val transform = space(parameters)
    val derivative = space.takeDerivativeWRTParameters(parameters)
    val integral = integrator.integrate { x =>
      val y = transform(x)
      val difference = (fixed.value(x) - moving.value(y)).toDouble
      val gradient = derivative(x).t * DenseVector(moving.gradient(y).data.map(_.toDouble)) * (-2 * difference)
      DenseVector.vertcat(DenseVector(difference * difference), gradient)
    }
    (integral(0), integral(1 until integral.length))
  }
}
class MeanSquaresMetric3D(integrator: Integrator[ThreeD]) extends MeanSquaresMetric[ThreeD](integrator)

object RKHSNormRegularizer {
  def apply(parameters: ParameterVector): Double = parameters.map(p => p.toDouble * p).sum
}

case class RegistrationConfiguration[D <: Dim](optimizer: Optimizer, integrator: Integrator[D], metric: MeanSquaresMetric[D],
                                               transformationSpace: TransformationSpace[D], regularizer: RKHSNormRegularizer.type,
                                               regularizationWeight: Double, initialParameters: Option[ParameterVector])

object Registration {
  case class RegistrationResult[D <: Dim](transform: Transformation[D], parameters: ParameterVector)
  case class RegistrationState[D <: Dim](registrationResult: RegistrationResult[D], optimizerState: Optimizer#State)

  // minimises metric + regularizationWeight * regularizer; each state is computed when it is pulled
  def iterations[D <: Dim](config: RegistrationConfiguration[D])(fixed: ContinuousScalarImage[D],
                                                                  moving: ContinuousScalarImage[D]): Iterator[RegistrationState[D]] = {
    val space = config.transformationSpace
    val weight = config.regularizationWeight
    def cost(parameters: ParameterVector) = {
      val (value, gradient) = config.metric.valueAndGradient(fixed, moving, space, parameters)
      ((value + weight * config.regularizer(parameters)).toFloat,
        (gradient + parameters.map(_.toDouble) * (2 * weight)).map(_.toFloat))
    }
    val x0 = config.initialParameters.getOrElse(DenseVector.zeros[Float](space.parametersDimensionality))
    config.optimizer.iterations(x0, cost).map { state =>
      RegistrationState(RegistrationResult(space(state.parameters), state.parameters), state)
    }
  }
}
