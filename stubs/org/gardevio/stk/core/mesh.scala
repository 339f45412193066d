// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.mesh

import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.image.ContinuousScalarImage3D

// cells are triangles, given by the ids of their three points
case class TriangleMesh(points: IndexedSeq[Point[ThreeD]], cells: IndexedSeq[(Int, Int, Int)]) {

  // the lowest and the highest corner
  def boundingBox: (Point[ThreeD], Point[ThreeD]) = {
    def corner(f: Seq[Float] => Float) = new Point[ThreeD](Array.tabulate(3)(i => f(points.map(_.data(i)))))
    (corner(_.min), corner(_.max))
  }

  def findNClosestPoints(p: Point[ThreeD], n: Int): IndexedSeq[(Point[ThreeD], Int)] =
    points.zipWithIndex.sortBy { case (q, _) => (q - p).norm }.take(n)

  def warp(transform: Point[ThreeD] => Point[ThreeD]) = TriangleMesh(points.map(transform), cells)
}

object Mesh {
  // distance to the mesh's closest point; its gradient points away from that point
  def meshToDistanceImage(mesh: TriangleMesh): ContinuousScalarImage3D = {
    def fromClosest(x: Point[ThreeD]) = x - mesh.points.minBy(p => (x - p).norm)
    new ContinuousScalarImage3D(x => fromClosest(x).norm.toFloat, { x =>
      val d = fromClosest(x)
      if (d.norm > 0) d * (1 / d.norm) else d
    })
  }
}
