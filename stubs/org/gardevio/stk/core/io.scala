// Stand-in for the core library org.gardevio.stk.core, which no registry serves: the readers and
// the writer that the tools call, on legacy ASCII VTK, landmark CSV and HDF5 model files.
package org.gardevio.stk.core.io

import java.io.{File, PrintWriter}

import breeze.linalg.DenseMatrix
import io.jhdf.HdfFile
import org.gardevio.stk.core.common.ScalarValue
import org.gardevio.stk.core.geometry._
import org.gardevio.stk.core.image.{DiscreteScalarImage2D, DiscreteScalarImage3D}
import org.gardevio.stk.core.mesh.TriangleMesh
import org.gardevio.stk.core.statisticalmodel.{LowRankGaussianProcess, StatisticalMeshModel}

import scala.io.Source
import scala.util.Try

object MeshIO {
  // POLYDATA with POINTS and triangle POLYGONS
  def readMesh(file: File): Try[TriangleMesh] = Try {
    val t = tokens(file)
    require(t.contains("POLYDATA"), s"$file is no VTK polydata file")
    val p = t.indexOf("POINTS")
    val points = (0 until t(p + 1).toInt).map(i => new Point[ThreeD](Array.tabulate(3)(j => t(p + 3 + 3 * i + j).toFloat)))
    val c = t.indexOf("POLYGONS")
    val cells = (0 until t(c + 1).toInt).map { i =>
      val k = c + 3 + 4 * i
      require(t(k) == "3", s"$file holds a cell that is no triangle")
      (t(k + 1).toInt, t(k + 2).toInt, t(k + 3).toInt)
    }
    TriangleMesh(points, cells)
  }

  def writeMesh(mesh: TriangleMesh, file: File): Try[Unit] = Try {
    val out = new PrintWriter(file)
    try {
      out.println(s"# vtk DataFile Version 3.0\nmesh\nASCII\nDATASET POLYDATA\nPOINTS ${mesh.points.size} float")
      mesh.points.foreach(p => out.println(p.data.mkString(" ")))
      out.println(s"POLYGONS ${mesh.cells.size} ${4 * mesh.cells.size}")
      mesh.cells.foreach { case (a, b, c) => out.println(s"3 $a $b $c") }
    } finally out.close()
  }

  private[io] def tokens(file: File): IndexedSeq[String] = {
    val source = Source.fromFile(file)
    try source.mkString.split("\\s+").filter(_.nonEmpty).toIndexedSeq finally source.close()
  }
}

object LandmarkIO {
  def readLandmarks3D(file: File): Try[IndexedSeq[(String, Point3D)]] =
    csv(file, 4).map(_.map(f => (f(0), Point3D(f(1).toFloat, f(2).toFloat, f(3).toFloat))))

  def readLandmarks2D(file: File): Try[IndexedSeq[(String, Point2D)]] =
    csv(file, 3).map(_.map(f => (f(0), Point2D(f(1).toFloat, f(2).toFloat))))

  private def csv(file: File, fields: Int) = Try {
    val source = Source.fromFile(file)
    try source.getLines().map(_.trim).filter(_.nonEmpty).map { line =>
      val f = line.split(",").map(_.trim)
      require(f.length == fields, s"malformed landmark line: $line")
      f
    }.toIndexedSeq finally source.close()
  }
}

object ImageIO {
  def read2DScalarImage[A: ScalarValue](file: File): Try[DiscreteScalarImage2D[A]] = structuredPoints(file).map {
    case (size, origin, spacing, values) => DiscreteScalarImage2D(new Point[TwoD](origin.take(2)), new Vector[TwoD](spacing.take(2)),
      size.take(2), values.map(implicitly[ScalarValue[A]].fromDouble))
  }

  def read3DScalarImage[A: ScalarValue](file: File): Try[DiscreteScalarImage3D[A]] = structuredPoints(file).map {
    case (size, origin, spacing, values) => DiscreteScalarImage3D(new Point[ThreeD](origin), new Vector[ThreeD](spacing),
      size, values.map(implicitly[ScalarValue[A]].fromDouble))
  }

  // size, origin, spacing and values of a STRUCTURED_POINTS file
  private def structuredPoints(file: File) = Try {
    val t = MeshIO.tokens(file)
    require(t.contains("STRUCTURED_POINTS"), s"$file is no VTK structured points file")
    def after(key: String) = t.slice(t.indexOf(key) + 1, t.indexOf(key) + 4)
    val size = after("DIMENSIONS").map(_.toInt)
    val values = t.drop(t.indexOf("LOOKUP_TABLE") + 2).take(size.product).map(_.toDouble)
    require(values.size == size.product, s"$file holds fewer values than its size")
    (size, after("ORIGIN").map(_.toFloat).toArray, after("SPACING").map(_.toFloat).toArray, values)
  }
}

object GardevioIO {
  // Coordinates are ordered point by point (x, y, z) in /model/mean and in the rows of
  // /model/pcaBasis; away from the vertices the model takes the closest vertex's values.
  def readGardevioMeshModel(file: File): Try[StatisticalMeshModel] = Try {
    val hdf = new HdfFile(file)
    try {
      def read(path: String) = {
        val data = hdf.getDatasetByPath(path).getDataFlat
        IndexedSeq.tabulate(java.lang.reflect.Array.getLength(data))(i => java.lang.reflect.Array.get(data, i).asInstanceOf[Number].doubleValue)
      }
      val (p, c, mean, basis, variance) = (read("/representer/points"), read("/representer/cells").map(_.toInt),
        read("/model/mean"), read("/model/pcaBasis"), read("/model/pcaVariance"))
      val (n, m, r) = (p.size / 3, c.size / 3, variance.size)
      val mesh = TriangleMesh(IndexedSeq.tabulate(n)(i => new Point[ThreeD](Array(p(i), p(n + i), p(2 * n + i)).map(_.toFloat))),
        IndexedSeq.tabulate(m)(i => (c(i), c(m + i), c(2 * m + i))))
      def vertex(x: Point[ThreeD]) = mesh.findNClosestPoints(x, 1).head._2
      val gp = new LowRankGaussianProcess[ThreeD, ThreeD]({ x =>
        val i = vertex(x)
        new Vector[ThreeD](Array.tabulate(3)(j => (mean(3 * i + j) - mesh.points(i).data(j)).toFloat))
      }, { x =>
        val i = vertex(x)
        DenseMatrix.tabulate(3, r)((j, k) => basis((3 * i + j) * r + k) * math.sqrt(variance(k)))
      }, r)
      StatisticalMeshModel(mesh, gp)
    } finally hdf.close()
  }
}
