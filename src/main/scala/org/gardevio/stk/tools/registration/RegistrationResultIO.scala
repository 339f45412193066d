/*
 * Converts registration runs to JSON and back. The writers turn a sequence of 3D registration
 * states into one object holding the tool version, the final transform parameters and every
 * iteration's optimizer state. The readers parse that object from a file and reject it on a
 * version mismatch unless told otherwise. They return either the final parameter vector or the
 * list of iterations. The bundle reader pairs those parameters with a transformation space built
 * from the bundle's config file to rebuild the transformation.
 */
package org.gardevio.stk.tools.registration

import java.io.File

import breeze.linalg.DenseVector
import com.twitter.util.Eval
import org.gardevio.stk.core.geometry.ThreeD
import org.gardevio.stk.core.numerics.Optimizer
import org.gardevio.stk.core.registration.TransformationSpace.ParameterVector
import org.gardevio.stk.core.registration.Registration.RegistrationState
import org.gardevio.stk.core.registration.Transformation
import org.gardevio.stk.tools.Version
import org.gardevio.stk.tools.registration.RegistrationToolConfigurations.TransformationSpaceConfiguration
import play.api.libs.json._
import play.api.libs.functional.syntax._

import scala.io.Source
import scala.util.{Failure, Success, Try}

object RegistrationResultIO {

  /**
   * Read-side form of an optimizer state, filled field by field by optimizerState3DReader in the
   * order the JSON keys are read.
   */
  case class OptimizerState(iterations: Int, error : Float, gradient: DenseVector[Float], parameters : ParameterVector, stepLength : Float)
  /**
   * Vectors are stored wrapped, as {"parameterVector": [1.0, 2.0]}, which is the shape
   * parameterVectorWrite produces.
   */
  implicit val parameterVectorRead: Reads[DenseVector[Float]] =
    (__ \ "parameterVector").read[Array[Float]]map { values => DenseVector(values) }

  implicit object parameterVectorWrite extends Writes[ParameterVector] {
    def writes(m: ParameterVector) = JsObject(Seq(
      "parameterVector" -> Json.toJson(m.toArray)
    ))
  }

  /**
   * Key names here must stay identical to those read by optimizerState3DReader, or saved
   * iterations cannot be loaded back.
   */
  implicit object optimizerState3DWrite extends Writes[Optimizer#State] {
    def writes(m: Optimizer#State) = JsObject(Seq(
      "iteration" -> Json.toJson(m.iteration),
      "errorValue" -> Json.toJson(m.value),
      "gradient" -> Json.toJson(m.gradient),
      "TransformParameters" -> Json.toJson(m.parameters),
      "stepLength" -> Json.toJson(m.stepLength)
    ))
  }

  implicit val optimizerState3DReader: Reads[OptimizerState] = (
    (__ \ "iteration").read[Int] and
      (__ \ "errorValue").read[Float] and
      (__ \ "gradient").read[DenseVector[Float]] and
      (__ \ "TransformParameters").read[DenseVector[Float]] and
      (__ \ "stepLength").read[Float])(OptimizerState.apply _)

  /**
   * The sequence must be non-empty: the final result is taken from its last state, and last throws
   * on an empty Seq.
   */
  implicit object regStateListWrite extends Writes[Seq[RegistrationState[ThreeD]]] {
    def writes(m: Seq[RegistrationState[ThreeD]]) = JsObject(Seq(
      "stk.tools_Version" -> Json.toJson(Version.value),
      "RegistrationResult" -> Json.toJson(m.last.registrationResult.parameters),
      "IterationResults" -> Json.toJson(m.map(_.optimizerState))
    ))
  }

  /**
   * If unzipping fails, that Failure is returned and the bundle is never read.
   */
  def readTransformFromBundle(bundleFile: File): Try[Transformation[ThreeD]] = {
    for {
      bundle <- RegistrationOutputBundle.unzip(bundleFile)
      transform <- readTransformFromBundle(bundle)
    } yield transform
  }

  def readTransformFromBundle(registrationBundle: RegistrationOutputBundle): Try[Transformation[ThreeD]] = {
    val configFile = registrationBundle.configfile
    val parameterFile = registrationBundle.parameterfile

    // Eval compiles the config file as Scala at runtime; this sits outside the for, so a compile
    // or evaluation error is thrown rather than returned as a Failure.
    val transformationSpace = Eval[TransformationSpaceConfiguration[ThreeD]](configFile).transformationSpace
    for {
      params <- readParametersFromJSon(parameterFile)
    } yield transformationSpace.apply(params)
  }

  def readParametersFromJSon(parameterFile: File, readIncompatibleVersion : Boolean = false): Try[DenseVector[Float]] = {
    val source = Source.fromFile(parameterFile)
    // The finally closes the source even when parsing throws; a parse exception propagates instead
    // of becoming a Failure.
    val json = try Json.parse(source.mkString) finally source.close()
    // A missing or non-string version becomes "Not_Found" and is compared like any other value.
    val versionInFile = Json.fromJson[String](json \ "stk.tools_Version").asOpt.getOrElse("Not_Found")
    if(!readIncompatibleVersion && versionInFile != Version.value) {
      Failure(new Exception(s"current stk.tools version ${Version.value} is different from version $versionInFile used to produce this registration result. The obtained deformations might be different."))
    }
    else {
      // RegistrationResult is read through the wrapped-vector reader, matching what
      // regStateListWrite writes.
      val paramsOrFailure = Json.fromJson(json \ "RegistrationResult")(parameterVectorRead).asEither
      paramsOrFailure match {
        case Left(error) => Failure(new Exception(error.toString()))
        case Right(params) => Success(params)
      }
    }
  }

  def readIterationsFromJSon(parameterFile: File, readIncompatibleVersion : Boolean = false): Try[List[OptimizerState]] = {
    val source = Source.fromFile(parameterFile)
    val json = try Json.parse(source.mkString) finally source.close()
    val versionInFile = Json.fromJson[String](json \ "stk.tools_Version").asOpt.getOrElse("Not_Found")
    if(!readIncompatibleVersion && versionInFile != Version.value) {
      Failure(new Exception(s"current stk.tools version ${Version.value} is different from version $versionInFile used to produce this registration result. The obtained deformations might be different."))
    }
    else {
      // Each element goes through optimizerState3DReader; one malformed element fails the whole
      // list.
      val regStateOrFailure = Json.fromJson[List[OptimizerState]](json \ "IterationResults")
      regStateOrFailure.fold(err => Failure(new Throwable(err.toString())), list => Success(list))
    }
  }
}
