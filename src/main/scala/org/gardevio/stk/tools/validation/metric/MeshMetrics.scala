package org.gardevio.stk.tools.validation.metric

import org.gardevio.stk.core.mesh.TriangleMesh

object MeshMetrics {

  // from each point of a to the closest point of b
  private def distances(a: TriangleMesh, b: TriangleMesh) = a.points.map(p => (p - b.findNClosestPoints(p, 1).head._1).norm)

  def avgDistance(a: TriangleMesh, b: TriangleMesh): Double = distances(a, b).sum / a.points.size

  def hausdorffDistance(a: TriangleMesh, b: TriangleMesh): Double = math.max(distances(a, b).max, distances(b, a).max)

  /**
   * 2 |A and B| / (|A| + |B|) of the volumes that the closed meshes enclose, counted on a grid of
   * voxels over both bounding boxes.
   */
  def diceCoefficient(a: TriangleMesh, b: TriangleMesh): Double = {
    val n = 40
    val corners = Seq(a.boundingBox, b.boundingBox)
    val low = Array.tabulate(3)(i => corners.map(_._1.data(i)).min)
    val high = Array.tabulate(3)(i => corners.map(_._2.data(i)).max)
    def centre(i: Int, axis: Int) = low(axis) + (i + 0.5) * (high(axis) - low(axis)) / n

    // A voxel on the line along x through (y, z) is inside when the line crosses the mesh an odd
    // number of times before it.
    def inside(mesh: TriangleMesh, y: Double, z: Double) = {
      val crossings = mesh.cells.flatMap { case (i, j, k) =>
        val Seq(p, q, r) = Seq(i, j, k).map(mesh.points(_).data)
        // (s, t): where (y, z) lies in the triangle's shadow on the y-z plane
        val det = (q(1) - p(1)) * (r(2) - p(2)) - (r(1) - p(1)) * (q(2) - p(2))
        val s = ((y - p(1)) * (r(2) - p(2)) - (r(1) - p(1)) * (z - p(2))) / det
        val t = ((q(1) - p(1)) * (z - p(2)) - (y - p(1)) * (q(2) - p(2))) / det
        if (det != 0 && s >= 0 && t >= 0 && s + t <= 1) Some(p(0) + s * (q(0) - p(0)) + t * (r(0) - p(0))) else None
      }
      (0 until n).map(i => crossings.count(_ < centre(i, 0)) % 2 == 1)
    }

    val voxels = for (j <- 0 until n; k <- 0 until n; voxel <- inside(a, centre(j, 1), centre(k, 2)).zip(inside(b, centre(j, 1), centre(k, 2))))
      yield voxel
    2.0 * voxels.count { case (inA, inB) => inA && inB } / (voxels.count(_._1) + voxels.count(_._2))
  }
}
