/*
 * Checks, on the example sphere, that distances run one way from the first mesh's points and that
 * Hausdorff takes the larger direction. It also checks that Dice compares enclosed volumes.
 */
package org.gardevio.stk.tools.validation.metric

import org.gardevio.stk.core.geometry.{Point3D, Vector3D}
import org.gardevio.stk.core.mesh.TriangleMesh
import org.gardevio.stk.tools.registration.RegistrationTest.reference
import org.junit.Assert._
import org.junit.Test

class MeshMetricsTest {

  @Test def distancesGoFromEachPointToTheClosestPoint(): Unit = {
    // one more point, 40 away from the sphere's top (0, 0, 10)
    val withFarPoint = TriangleMesh(reference.points :+ Point3D(0, 0, 50), reference.cells)
    assertEquals(0, MeshMetrics.avgDistance(reference, withFarPoint), 1e-9)
    // Only the added point lies off the sphere, and the mesh now holds 43 points, so the average
    // is 40 / 43.
    assertEquals(40.0 / 43, MeshMetrics.avgDistance(withFarPoint, reference), 1e-6)
    assertEquals(40, MeshMetrics.hausdorffDistance(reference, withFarPoint), 1e-6)
    assertEquals(40, MeshMetrics.hausdorffDistance(withFarPoint, reference), 1e-6)
  }

  @Test def diceComparesTheEnclosedVolumes(): Unit = {
    assertEquals(1, MeshMetrics.diceCoefficient(reference, reference), 1e-9)
    // Shifted 25 along x, the radius-10 sphere shares no volume with the original.
    assertEquals(0, MeshMetrics.diceCoefficient(reference, reference.warp(_ + Vector3D(25, 0, 0))), 1e-9)
    // a copy of half the size holds an eighth of the volume: 2 * 1/8 / (1 + 1/8)
    val half = reference.warp(p => Point3D(p.data(0) / 2, p.data(1) / 2, p.data(2) / 2))
    // The 0.02 tolerance absorbs the voxel grid's counting error.
    assertEquals(2.0 / 9, MeshMetrics.diceCoefficient(reference, half), 0.02)
  }
}
