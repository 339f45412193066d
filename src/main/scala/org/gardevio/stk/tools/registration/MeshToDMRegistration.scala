/*
 * Fits a statistical shape model of a mesh to a target distance image and writes out the fitted
 * result. A configuration holds the model, the target image, optional named landmarks, a sampling
 * strategy, an optimizer and a regularization weight. If both landmark sets are present, it first
 * conditions the model on them. doIterations turns the configuration into a lazy stream of
 * registration states. main and doRegistration load the configuration by evaluating a Scala source
 * file, run the iterations to the end and bundle the JSON states, the log and the config into a
 * zip.
 */
package org.gardevio.stk.tools.registration

import java.io.{File, FileOutputStream, PrintWriter}
import java.util.Calendar

import org.gardevio.stk.tools.validation.metric.MeshMetrics
import play.api.libs.json.Json
import com.twitter.util.Eval
import org.gardevio.stk.core.geometry.{Point3D, ThreeD, Vector3D}
import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.image.ContinuousScalarImage3D
import org.gardevio.stk.core.io.MeshIO
import org.gardevio.stk.core.kernels.MatrixValuedPDKernel
import org.gardevio.stk.core.mesh.{Mesh, TriangleMesh}
import org.gardevio.stk.core.numerics._
import org.gardevio.stk.core.registration._
import org.gardevio.stk.core.statisticalmodel.{LowRankGaussianProcess, LowRankGaussianProcessConfiguration, StatisticalMeshModel}

import scala.util.{Success, Try}

object MeshToDMRegistration {


  /**
   * Picks how the points used for integration and for specializing the Gaussian process are drawn
   * from the reference mesh.
   */
  sealed trait SamplingStrategy{
    val numberOfPoints : Int
  }
  case class RandomSamplingStrategy(override val numberOfPoints : Int) extends SamplingStrategy
  case class FixedPointsUniformSamplingStrategy(override val numberOfPoints : Int) extends SamplingStrategy
  case class FixedPointsSamplingStrategy(override val numberOfPoints : Int) extends SamplingStrategy
  /**
   * The supplied sampler is used directly by doIterations.
   */
  case class CustomSamplingStrategy(override val numberOfPoints : Int, sampler : Sampler[ThreeD, Point[ThreeD]]) extends SamplingStrategy

  /**
   * Both landmark options must be Some for posteriorModel to differ from statisticalModel;
   * landmarks are paired by name, not by position.
   */
  class MeshToDMConfiguration(val statisticalModel: StatisticalMeshModel,
                              val targetDistanceMap: ContinuousScalarImage3D,
                              val referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
                              val targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
                              val landmarkNoiseStddev: Double,
                              val seed: Int,
                              val samplingStrategy: SamplingStrategy,
                              val optimizer: Optimizer,
                              val regularizationWeight: Double
                             ) extends RegistrationToolConfigurations.TransformationSpaceConfiguration[ThreeD] {

    // conditions the model on the landmarks that both sides share
    val posteriorModel: StatisticalMeshModel = if (referenceLandmarks.isDefined && targetLandmarks.isDefined) {
      // Keeps the reference order of names. For reference A,B,C and target B,C,D, the shared names
      // are B,C.
      val commonLandmarkNames = referenceLandmarks.get.map(_._1).intersect(targetLandmarks.get.map(_._1))
      // find takes the first entry with a given name, so if a name repeats on one side, only its
      // first point is used.
      val landmarks = for (lName <- commonLandmarkNames) yield (referenceLandmarks.get.find(_._1 == lName).get._2, targetLandmarks.get.find(_._1 == lName).get._2)
      // Each deformation is target minus reference. A reference point (1,0,0) with target (3,0,0)
      // gives the vector (2,0,0), attached at the reference point.
      val deformations = landmarks.map(p => p._2 - p._1)
      val trainingData : IndexedSeq[(Point[ThreeD], Vector[ThreeD])] = landmarks.map(_._1).zip(deformations)
      statisticalModel.posterior(trainingData, landmarkNoiseStddev)
    }
    else {
      statisticalModel
    }

    /**
     * Built from the posterior process, so any landmark conditioning also constrains the
     * registration.
     */
    override val transformationSpace: GaussianProcessTransformationSpace3D = new GaussianProcessTransformationSpace3D(posteriorModel.gp)
  }

  object MeshToDMConfiguration {
    /**
     * Builds a new model from a kernel rather than taking an existing one. The low-rank
     * approximation is computed from numberOfPointsForNystrom random mesh points, drawn with the
     * given seed.
     */
    def apply(referenceMesh: TriangleMesh,
              targetDistanceMap: ContinuousScalarImage3D,
              referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
              targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
              landmarkNoiseStddev: Double,
              numberOfBasisFunctions: Int,
              seed: Int,
              kernel: MatrixValuedPDKernel[ThreeD, ThreeD],
              samplingStrategy: SamplingStrategy,
              optimizer: Optimizer,
              regularizationWeight: Double,
              numberOfPointsForNystrom: Int
             ): MeshToDMConfiguration = {

      val config = new LowRankGaussianProcessConfiguration(
        referenceMesh.boundingBox,
        new RandomMeshSampler3D(referenceMesh, numberOfPointsForNystrom, seed),
        (x : Point[ThreeD]) => new Vector3D(0.0f, 0.0f, 0.0f), kernel, numberOfBasisFunctions)
      val gp = LowRankGaussianProcess.createLowRankGaussianProcess3D(config)
      val statModel = new StatisticalMeshModel(referenceMesh, gp)
      new MeshToDMConfiguration(statModel, targetDistanceMap, referenceLandmarks, targetLandmarks, landmarkNoiseStddev, seed, samplingStrategy, optimizer, regularizationWeight)
    }

    /**
     * Wraps an existing model; the landmark posterior is still computed in the constructor.
     */
    def apply(statisticalModel: StatisticalMeshModel,
              targetDistanceMap: ContinuousScalarImage3D,
              referenceLandmarks: Option[IndexedSeq[(String, Point3D)]],
              targetLandmarks: Option[IndexedSeq[(String, Point3D)]],
              landmarkNoiseStddev: Double,
              seed: Int,
              samplingStrategy: SamplingStrategy,
              optimizer: Optimizer,
              regularizationWeight: Double
             ): MeshToDMConfiguration = {
      new MeshToDMConfiguration(statisticalModel, targetDistanceMap, referenceLandmarks, targetLandmarks, landmarkNoiseStddev, seed, samplingStrategy, optimizer, regularizationWeight)
    }
  }

  def doIterations(config: MeshToDMConfiguration): Iterator[Registration.RegistrationState[ThreeD]] = {

    val referenceMesh = config.statisticalModel.mesh
    // The chosen sampler is used in two places: to restrict a low-rank process to the sampled
    // points and to drive the integrator. Both therefore see the same point set.
    val (transformationSpace, sampler) = config.samplingStrategy match {
      case FixedPointsSamplingStrategy(numberOfPoints) => {
        val sampler = new FixedPointsMeshSampler3D(referenceMesh, numberOfPoints, config.seed)
        val samplePoints = sampler.sample.map(_._1)
        // Only a LowRankGaussianProcess can be specialized. Any other process is reused unchanged
        // in a new transformation space.
        val transformationSpace = config.transformationSpace.gp match {
          case lowRankGP: LowRankGaussianProcess[ThreeD, _] => {
            val specializedGP = lowRankGP.specializeForPoints(samplePoints)
            new GaussianProcessTransformationSpace3D(specializedGP)
          }
          case _ => {
            new GaussianProcessTransformationSpace3D(config.transformationSpace.gp)
          }
        }
        (transformationSpace, sampler)
      }
      case FixedPointsUniformSamplingStrategy(numberOfPoints) => {
        val sampler = new FixedPointsUniformMeshSampler3D(referenceMesh, numberOfPoints, seed = config.seed)
        val samplePoints = sampler.sample.map(_._1)
        val transformationSpace = config.transformationSpace.gp match {
          case lowRankGP: LowRankGaussianProcess[ThreeD, _] => {
            val specializedGP = lowRankGP.specializeForPoints(samplePoints)
            new GaussianProcessTransformationSpace3D(specializedGP)
          }
          case _ => {
            new GaussianProcessTransformationSpace3D(config.transformationSpace.gp)
          }
        }
        (transformationSpace, sampler)
      }
      case CustomSamplingStrategy(numberOfPoints,sampler) => {
        val samplePoints = sampler.sample.map(_._1)
        val transformationSpace = config.transformationSpace.gp match {
          case lowRankGP: LowRankGaussianProcess[ThreeD, _] => {
            val specializedGP = lowRankGP.specializeForPoints(samplePoints)
            new GaussianProcessTransformationSpace3D(specializedGP)
          }
          case _ => {
            new GaussianProcessTransformationSpace3D(config.transformationSpace.gp)
          }
        }
        (transformationSpace, sampler)
      }
      // The last two cases throw, so doIterations fails before any iteration starts.
      case RandomSamplingStrategy(numberOfPoints) => throw new Exception("Random sampling strategy not yet implemented ")
      case  _ => throw new Exception("Specified sampling strategy not yet implemented " + config.samplingStrategy.toString)
    }

    // The integrator evaluates the metric only at points drawn by the sampler chosen above.
    val integr = new Integrator[ThreeD](new IntegratorConfiguration(sampler))
    val regConf = new RegistrationConfiguration(
      config.optimizer,  integr, new MeanSquaresMetric3D(integr), transformationSpace, RKHSNormRegularizer, config.regularizationWeight, None)
    // The reference image is built from the model's mesh. The mean-squares metric then compares it
    // with the target distance map under the candidate transform, plus an RKHS norm penalty scaled
    // by regularizationWeight.
    val refDM = Mesh.meshToDistanceImage(config.statisticalModel.mesh)

    Registration.iterations[ThreeD](regConf)(refDM, config.targetDistanceMap)
  }

  def doRegistration(configfile: File, resultFile: File, computeMeshMetricsFlag : Boolean = false): Try[TriangleMesh] = {
    println(s"WARNING: Number of Samples currently and sampling strategy is currently ignored.")
    // Eval compiles and runs the file as Scala, so the file's last expression must evaluate to a
    // MeshToDMConfiguration.
    val config = (new Eval).apply[MeshToDMConfiguration](configfile)

    val registrationResult = doIterations(config).toSeq

    val logFile = new File("Registration.log")
    // PrintWriter creates or truncates Registration.log in the working directory.
    val os2 = new PrintWriter(logFile)
    os2.println(s"Registered on ${Calendar.getInstance().getTime()}")
    // last needs the final state, so all iterations must be produced first. An empty result throws
    // NoSuchElementException.
    val resultMesh = config.posteriorModel.instance(registrationResult.last.registrationResult.parameters)

    config match {
      case config : MeshToMeshConfiguration if(computeMeshMetricsFlag) =>
        val targetMesh = config.targetMesh

        val avgDistance = MeshMetrics.avgDistance(targetMesh, resultMesh)
        val hausdorff = MeshMetrics.hausdorffDistance(targetMesh, resultMesh)
        val diceCoeff = MeshMetrics.diceCoefficient(targetMesh, resultMesh)

        os2.println(s"Average Mesh Distance: ${avgDistance}")
        os2.println(s"Hausdorff Mesh Distance: ${hausdorff}")
        os2.println(s"Dice Coeff: ${diceCoeff}")
      case _ =>
    }
    os2.close()

    val bundle = createRegistrationOutputBundle(configfile, registrationResult, Some(logFile))

    // Yields the mesh only if both the bundle and the zip succeed; otherwise the first Failure is
    // returned and the mesh is dropped.
    for {
      b <- bundle
      v <- b.zip(resultFile)
    } yield resultMesh

  }

  def createRegistrationOutputBundle(configFile: File,
                                     regResult: Seq[Registration.RegistrationState[ThreeD]],
                                     logFileOpt: Option[File] = None): Try[RegistrationOutputBundle] = {

    // Serializes every state in regResult, not just the last one.
    val serialized = Json.toJson(regResult)(RegistrationResultIO.regStateListWrite)
    // Always writes to jsonResult.json in the working directory, overwriting any earlier run.
    val os = new FileOutputStream(new File("jsonResult.json"))

    os.write(serialized.toString.getBytes, 0, serialized.toString.getBytes.length)
    os.close()

    // When no log is given, a fresh Registration.log is written holding just a creation timestamp.
    val logFile = logFileOpt getOrElse {
      val f = new File("Registration.log")
      val os2 = new PrintWriter(f)
      os2.println(s"Bundle created on ${Calendar.getInstance().getTime()}")
      os2.close()
      f
    }

    Success(RegistrationOutputBundle(configFile, new File("jsonResult.json"), logFile))
  }

  def main(args: Array[String]) {

    org.gardevio.stk.core.initialize()

    // The paths are read positionally: config file, result zip, then output mesh.
    if (args.size < 3) {
      println("Usage : ./ConfigBasedRegistration configFilePath result outputmesh")
      return
    }

    val configfile = new File(args(0))
    val regResultFile = new File(args(1))
    val outputMesh = new File(args(2))

    // Evaluated the same way as in doRegistration, so the config file's last expression must
    // evaluate to MeshToDMConfiguration.
    val config = (new Eval).apply[MeshToDMRegistration.MeshToDMConfiguration](configfile)
    println("finished config evaluation")
    val model = config.posteriorModel

    // map is lazy, so each line is printed only as toSeq pulls states from the iterator.
    val regResultIt = doIterations(config).map { regstate =>
      println(s"Iteration : ${regstate.optimizerState.iteration} error=${regstate.optimizerState.value}")
      regstate
    }

    val regResult = regResultIt.toSeq

    val regBundle = createRegistrationOutputBundle(configfile, regResult)
    // get throws if the bundle could not be created or zipped.
    regBundle.get.zip(regResultFile).get

    // Warps the model's mesh with the final transform itself, instead of building a model instance
    // from the parameters.
    val warpedMesh = model.mesh.warp(regResult.last.registrationResult.transform)

    MeshIO.writeMesh(warpedMesh, outputMesh)
  }
}
