// Fits the reference sphere to a stretched, shifted copy. Paths are relative to the project's root,
// where the program is started.
import java.io.File

import org.gardevio.stk.core.kernels.GaussianKernel3D
import org.gardevio.stk.core.numerics.GradientDescentOptimizer
import org.gardevio.stk.tools.registration.ConfigExecutionContext.FileExecutionContext._
import org.gardevio.stk.tools.registration.MeshToDMRegistration.FixedPointsSamplingStrategy
import org.gardevio.stk.tools.registration.MeshToMeshConfiguration

/**
 * Resolves a name in the examples folder against the working directory and gives the file URI that
 * the imported file-context readers take.
 */
def example(name: String) = new File("examples", name).toURI

// The script's value is this configuration. The mesh reads use .get, so an unreadable mesh throws,
// while a landmark file that fails to read becomes None. The 30 optimizer iterations are the 30
// error lines that RegistrationTest counts in main's output.
MeshToMeshConfiguration(
  referenceMesh = readMesh(example("reference.vtk")).get,
  targetMesh = readMesh(example("target.vtk")).get,
  referenceLandmarks = readLandmarks3D(example("reference-landmarks.csv")).toOption,
  targetLandmarks = readLandmarks3D(example("target-landmarks.csv")).toOption,
  landmarkNoiseStddev = 1.0,
  numberOfBasisFunctions = 20,
  seed = 42,
  kernel = GaussianKernel3D(sigma = 20, scale = 10),
  samplingStrategy = FixedPointsSamplingStrategy(100),
  optimizer = GradientDescentOptimizer(numberOfIterations = 30, stepLength = 0.001),
  regularizationWeight = 0.1,
  numberOfPointsForNystrom = 100)
