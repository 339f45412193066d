/*
 * Adapts mesh-to-mesh registration to the mesh-to-distance-image registration. The target mesh is
 * converted with Mesh.meshToDistanceImage and passed up to MeshToDMConfiguration, and the
 * iteration, registration and output-bundle calls are forwarded to MeshToDMRegistration. The
 * companion builds a configuration either from a finished statistical model or from a reference
 * mesh and a kernel. In the second case it approximates a zero-mean low-rank Gaussian process from
 * points sampled on that mesh. Separately, marginalProbabilityOfCorrespondence pairs each model
 * point with the nearby target point that the model's marginal deformation distribution rates most
 * probable.
 */
package org.gardevio.stk.tools.registration

import java.io.File

import org.gardevio.stk.core.geometry.{Point, Point3D, ThreeD, Vector3D}
import org.gardevio.stk.core.kernels.MatrixValuedPDKernel
import org.gardevio.stk.core.mesh.{Mesh, TriangleMesh}
import org.gardevio.stk.core.numerics.{Optimizer, RandomMeshSampler3D}
import org.gardevio.stk.core.registration.Registration.RegistrationState
import org.gardevio.stk.core.statisticalmodel.{LowRankGaussianProcess, LowRankGaussianProcess3D, LowRankGaussianProcessConfiguration, StatisticalMeshModel}

import scala.util.Try

import org.gardevio.stk.tools.registration.MeshToDMRegistration._

/**
 * The distance image is computed once, at construction, from targetMesh. The mesh itself stays
 * reachable as a public field.
 */
class MeshToMeshConfiguration(
                               statisticalModel: StatisticalMeshModel,
                               val targetMesh: TriangleMesh,
                               referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
                               targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
                               landmarkNoiseStddev: Double ,
                               seed: Int,
                               samplingStrategy: SamplingStrategy,
                               optimizer: Optimizer,
                               regularizationWeight: Double) extends MeshToDMConfiguration(
  statisticalModel, Mesh.meshToDistanceImage(targetMesh), referenceLandmarks, targetLandmarks, landmarkNoiseStddev, seed, samplingStrategy, optimizer, regularizationWeight
) {

}

object MeshToMeshConfiguration {
  def apply(referenceMesh: TriangleMesh,
            targetMesh: TriangleMesh,
            referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
            targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
            landmarkNoiseStddev: Double,
            numberOfBasisFunctions: Int,
            seed: Int,
            kernel: MatrixValuedPDKernel[ThreeD, ThreeD],
            samplingStrategy: SamplingStrategy,
            optimizer: Optimizer,
            regularizationWeight: Double,
            numberOfPointsForNystrom: Int): MeshToMeshConfiguration = {
    // numberOfPointsForNystrom points are drawn from the reference mesh with the given seed. The
    // mean function returns the zero vector everywhere, so the prior deformation is centred on the
    // reference shape.
    val config = LowRankGaussianProcessConfiguration(referenceMesh.boundingBox
      , new RandomMeshSampler3D(referenceMesh, numberOfPointsForNystrom, seed)
      , (x: Point[ThreeD]) => Vector3D(0f, 0f, 0f)
      , kernel
      , numberOfBasisFunctions)
    val gp: LowRankGaussianProcess3D = LowRankGaussianProcess.createLowRankGaussianProcess3D(config)
    val statModel = StatisticalMeshModel(referenceMesh, gp)
    new MeshToMeshConfiguration(
      statModel, targetMesh, referenceLandmarks, targetLandmarks, landmarkNoiseStddev, seed, samplingStrategy, optimizer, regularizationWeight)
  }

  /**
   * Takes the given model unchanged, so no kernel, basis count or Nystrom sampling is involved.
   */
  def apply(
             statisticalModel: StatisticalMeshModel,
             targetMesh: TriangleMesh,
             referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
             targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
             landmarkNoiseStddev: Double ,
             seed: Int,
             samplingStrategy: SamplingStrategy,
             optimizer: Optimizer,
             regularizationWeight: Double
           ): MeshToMeshConfiguration = new MeshToMeshConfiguration(
    statisticalModel, targetMesh, referenceLandmarks, targetLandmarks, landmarkNoiseStddev, seed, samplingStrategy, optimizer, regularizationWeight
  )
}

object MeshToMeshRegistration {

  /**
   * Accepts a MeshToMeshConfiguration because it is a MeshToDMConfiguration, so the whole
   * iteration runs against the distance image.
   */
  def doIterations(config: MeshToMeshConfiguration): Iterator[RegistrationState[ThreeD]] = {
    MeshToDMRegistration.doIterations(config)
  }

  def doRegistration(configfile: File, resultFile: File) : Try[TriangleMesh] = {
    MeshToDMRegistration.doRegistration(configfile, resultFile)
  }

  def createRegistrationOutputBundle(configFile: File, regResult: Seq[RegistrationState[ThreeD]]): Try[RegistrationOutputBundle] = {
    MeshToDMRegistration.createRegistrationOutputBundle(configFile, regResult)
  }

  /**
   * Each reference point gets numClosestPoints candidates on the target, each scored once. With
   * the default of 10 and a 1000-point model, that is 10 000 pdf evaluations.
   */
  def marginalProbabilityOfCorrespondence(model : StatisticalMeshModel, target: TriangleMesh, numClosestPoints : Int = 10) : IndexedSeq[(Point[ThreeD], Point[ThreeD], Double)] = {

    val gp = model.gp

    def ptOnTargetWithHighestProbability(refPt : Point[ThreeD]) = {
      val marginalDist = gp.marginal(refPt)
      // Candidates are searched around the mean-deformed position rather than the reference point,
      // because that is where the model expects the correspondence.
      val ptOnMean = refPt + gp.mean(refPt)
      // get the n closest points
      val ptsWithProbability = target.findNClosestPoints(ptOnMean, numClosestPoints)
        .map(_._1)
        .map(ptOnTarget => (ptOnTarget, marginalDist.pdf(ptOnTarget - refPt)) )

      // numClosestPoints must be at least 1 and the target non-empty, since maxBy throws on an
      // empty sequence.
      ptsWithProbability.maxBy { case (_, prob) => prob }
    }

    // Points are evaluated in parallel. Each evaluation only reads gp and target.
    val refPointsWithCorrespondence = for (pt<- model.mesh.points.par) yield {
      val (ptOnTarget, probOfTargetPoint) = ptOnTargetWithHighestProbability(pt)
      (pt, ptOnTarget, probOfTargetPoint)
    }
    refPointsWithCorrespondence.toIndexedSeq
  }
}
