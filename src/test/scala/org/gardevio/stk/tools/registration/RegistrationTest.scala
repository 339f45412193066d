/*
 * Runs the mesh-to-mesh registration end to end on the example spheres and checks what it
 * produces. The checks cover the command-line entry point, the zip bundle and its three entries,
 * the JSON parameter files, each sampling strategy, landmark conditioning and the correspondence
 * search. The companion object reads the reference and target meshes once, relative to the working
 * directory, and builds configurations of five small gradient steps for the quicker tests. Several
 * tests read Registration.log or jsonResult.json from the working directory right after a
 * registration call, so each check depends on the call just before it.
 */
package org.gardevio.stk.tools.registration

import java.io.{ByteArrayOutputStream, File, FileOutputStream, PrintWriter}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}

import org.gardevio.stk.core.geometry.Point3D
import org.gardevio.stk.core.io.MeshIO
import org.gardevio.stk.core.kernels.GaussianKernel3D
import org.gardevio.stk.core.numerics.{FixedPointsMeshSampler3D, GradientDescentOptimizer}
import org.gardevio.stk.tools.Version
import org.gardevio.stk.tools.registration.MeshToDMRegistration._
import org.gardevio.stk.tools.validation.metric.MeshMetrics
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.io.Source

object RegistrationTest {
  val example = new File("examples/meshToMesh.scala")
  val reference = MeshIO.readMesh(new File("examples/reference.vtk")).get
  val target = MeshIO.readMesh(new File("examples/target.vtk")).get

  /**
   * deleteOnExit removes each temporary file when the JVM exits.
   */
  def temp(suffix: String) = { val f = File.createTempFile("test", suffix); f.deleteOnExit(); f }
  def text(f: File) = { val s = Source.fromFile(f); try s.mkString finally s.close() }
  /**
   * avgDistance runs one way only, from the fitted points to the target. The fitted mesh must
   * halve the reference's average distance.
   */
  def closerThanTheReference(fitted: org.gardevio.stk.core.mesh.TriangleMesh) =
    MeshMetrics.avgDistance(fitted, target) < MeshMetrics.avgDistance(reference, target) / 2

  def config(strategy: SamplingStrategy, landmarks: Option[IndexedSeq[(String, Point3D)]] = None,
             targetLandmarks: Option[IndexedSeq[(String, Point3D)]] = None) =
    // The positional arguments follow the order of the example script's named ones. The
    // differences are noise 0.01, 10 basis functions, 5 steps of 0.0001 and 50 Nystrom points.
    MeshToMeshConfiguration(reference, target, landmarks, targetLandmarks, 0.01, 10, 42, GaussianKernel3D(20, 10), strategy,
      GradientDescentOptimizer(5, 0.0001), 0.1, 50)
}

class RegistrationTest {
  import RegistrationTest._

  @Test def mainWritesTheBundleAndTheFittedMesh(): Unit = {
    val (zip, mesh) = (temp(".zip"), temp(".vtk"))
    val out = new ByteArrayOutputStream
    // Console.withOut captures everything main prints while it runs, for the checks below.
    Console.withOut(out)(MeshToDMRegistration.main(Array(example.getPath, zip.getPath, mesh.getPath)))
    assertTrue(out.toString.contains("finished config evaluation\n"))
    val errors = "Iteration : \\d+ error=(\\S+)".r.findAllMatchIn(out.toString).map(_.group(1).toDouble).toList
    assertEquals(30, errors.size)
    assertTrue(errors.last < errors.head)
    assertEquals(Set("config", "parameters", "log"), new ZipFile(zip).entries.asScala.map(_.getName).toSet)
    assertTrue(closerThanTheReference(MeshIO.readMesh(mesh).get))

    val usage = new ByteArrayOutputStream
    // Two arguments instead of three must print only the usage line.
    Console.withOut(usage)(MeshToDMRegistration.main(Array("config", "result")))
    assertEquals("Usage : ./ConfigBasedRegistration configFilePath result outputmesh\n", usage.toString)
  }

  @Test def doRegistrationFitsTheReferenceAndLogsTheMetrics(): Unit = {
    val zip = temp(".zip")
    assertTrue(closerThanTheReference(MeshToDMRegistration.doRegistration(example, zip, computeMeshMetricsFlag = true).get))
    val log = text(new File("Registration.log"))
    Seq("Average Mesh Distance: ", "Hausdorff Mesh Distance: ", "Dice Coeff: ").foreach(m => assertTrue(log.contains(m)))
    assertTrue(RegistrationOutputBundle.unzip(zip).isSuccess)
  }

  @Test def theModelIsConditionedOnTheSharedLandmarksOnly(): Unit = {
    val conditioned = config(FixedPointsSamplingStrategy(20),
      Some(IndexedSeq(("onlyReference", Point3D(0, 10, 0)), ("tip", Point3D(10, 0, 0)))),
      Some(IndexedSeq(("tip", Point3D(15, 1, 0)), ("onlyTarget", Point3D(0, 0, 0)))))
    // Only "tip" is named in both lists. So the posterior mean at the reference tip is expected
    // near (15,1,0) - (10,0,0) = (5, 1, 0), within 0.1.
    assertArrayEquals(Array(5f, 1f, 0f), conditioned.posteriorModel.gp.mean(Point3D(10, 0, 0)).data, 0.1f)

    // Built from an existing model, the configuration must reuse that very model and its process,
    // as the assertSame checks require.
    val fromModel = MeshToMeshConfiguration(conditioned.posteriorModel, target, None, None, 1, 42,
      FixedPointsSamplingStrategy(20), GradientDescentOptimizer(5, 0.001), 0.1)
    assertSame(conditioned.posteriorModel, fromModel.posteriorModel)
    assertSame(conditioned.posteriorModel.gp, fromModel.transformationSpace.gp)
  }

  @Test def eachSamplingStrategyLowersTheError(): Unit = {
    for (strategy <- Seq(FixedPointsSamplingStrategy(20), FixedPointsUniformSamplingStrategy(20),
      CustomSamplingStrategy(20, new FixedPointsMeshSampler3D(reference, 20, 1)))) {
      // doIterations yields one state per optimizer iteration, so five errors for the five
      // configured steps.
      val errors = MeshToMeshRegistration.doIterations(config(strategy)).map(_.optimizerState.value).toList
      assertEquals(5, errors.size)
      assertTrue(strategy.toString, errors.last < errors.head)
    }
    try {
      MeshToMeshRegistration.doIterations(config(RandomSamplingStrategy(20)))
      // fail throws an AssertionError, which is an Error and not an Exception. The catch below
      // therefore cannot swallow it.
      fail("random sampling ran")
    } catch {
      case e: Exception => assertTrue(e.getMessage.contains("not yet implemented"))
    }
  }

  @Test def aBundleUnzipsToItsThreeFiles(): Unit = {
    val states = MeshToMeshRegistration.doIterations(config(FixedPointsSamplingStrategy(20))).toSeq
    val (zip, configFile) = (temp(".zip"), temp(".scala"))
    Files.write(configFile.toPath, "// Gr\u00f6\u00dfe in \u00b5m\n".getBytes("UTF-8") ++ Files.readAllBytes(example.toPath))
    MeshToMeshRegistration.createRegistrationOutputBundle(configFile, states).get.zip(zip).get
    val bundle = RegistrationOutputBundle.unzip(zip).get
    assertArrayEquals(Files.readAllBytes(configFile.toPath), Files.readAllBytes(bundle.configfile.toPath))
    // The bundle's parameter file must equal the jsonResult.json left in the working directory.
    assertEquals(text(new File("jsonResult.json")), text(bundle.parameterfile))
    assertTrue(text(bundle.logfile).startsWith("Bundle created on "))

    val withoutLog = temp(".zip")
    val out = new ZipOutputStream(new FileOutputStream(withoutLog))
    // A zip with only the config and parameters entries must be refused for lacking the log.
    Seq("config", "parameters").foreach { name => out.putNextEntry(new ZipEntry(name)); out.closeEntry() }
    out.close()
    assertTrue(RegistrationOutputBundle.unzip(withoutLog).isFailure)
  }

  @Test def aResultIsReadBackAsTheFittedTransform(): Unit = {
    val zip = temp(".zip")
    val fitted = MeshToMeshRegistration.doRegistration(example, zip).get
    assertFalse(text(new File("Registration.log")).contains("Dice"))
    val transform = RegistrationResultIO.readTransformFromBundle(zip).get
    // This relies on the fitted mesh keeping the reference's point order. Each reference point,
    // mapped by the read transform, must land within 1e-3 of its fitted point.
    reference.points.zip(fitted.points).foreach { case (r, f) => assertArrayEquals(f.data, transform(r).data, 1e-3f) }

    val parameters = RegistrationOutputBundle.unzip(zip).get.parameterfile
    val iterations = RegistrationResultIO.readIterationsFromJSon(parameters).get
    assertEquals(30, iterations.size)
    // Reading the parameters alone yields those of the last of the 30 iterations.
    assertEquals(iterations.last.parameters, RegistrationResultIO.readParametersFromJSon(parameters).get)

    val otherVersion = temp(".json")
    // Replacing the version string in the JSON makes both readers refuse the file.
    // readIncompatibleVersion = true still reads the parameters.
    new PrintWriter(otherVersion) { write(text(parameters).replace(Version.value, "0.0.0")); close() }
    assertTrue(RegistrationResultIO.readParametersFromJSon(otherVersion).isFailure)
    assertTrue(RegistrationResultIO.readIterationsFromJSon(otherVersion).isFailure)
    assertEquals(iterations.last.parameters, RegistrationResultIO.readParametersFromJSon(otherVersion, readIncompatibleVersion = true).get)
  }

  @Test def eachPointCorrespondsToTheMostLikelyOfItsClosestTargetPoints(): Unit = {
    val model = config(FixedPointsSamplingStrategy(20)).statisticalModel
    val correspondences = MeshToMeshRegistration.marginalProbabilityOfCorrespondence(model, target, 3)
    assertEquals(reference.points, correspondences.map(_._1))
    correspondences.foreach { case (p, q, density) =>
      // The candidates are the 3 target points closest to p moved by the model's mean. q must be
      // one of them.
      val candidates = target.findNClosestPoints(p + model.gp.mean(p), 3).map(_._1)
      assertTrue(candidates.contains(q))
      // A delta of 0 requires the density to be the largest marginal pdf of the candidates'
      // offsets from p, computed exactly this way.
      assertEquals(candidates.map(c => model.gp.marginal(p).pdf(c - p)).max, density, 0)
    }
  }
}
