// Stand-in for the core library org.gardevio.stk.core, which no registry serves: points and vectors
// hold Float coordinates, and their dimension is a type only.
package org.gardevio.stk.core.geometry

sealed trait Dim
trait TwoD extends Dim
trait ThreeD extends Dim

class Point[D <: Dim](val data: Array[Float]) {
  def -(p: Point[D]) = new Vector[D](data.zip(p.data).map { case (a, b) => a - b })
  def +(v: Vector[D]) = new Point[D](data.zip(v.data).map { case (a, b) => a + b })
  override def equals(o: Any) = o match {
    case p: Point[_] => java.util.Arrays.equals(data, p.data)
    case _ => false
  }
  override def hashCode = java.util.Arrays.hashCode(data)
  override def toString = data.mkString("Point(", ", ", ")")
}

class Vector[D <: Dim](val data: Array[Float]) {
  def *(s: Double) = new Vector[D](data.map(a => (a * s).toFloat))
  def norm: Double = math.sqrt(data.map(a => a.toDouble * a).sum)
}

class Point3D(x: Float, y: Float, z: Float) extends Point[ThreeD](Array(x, y, z))
object Point3D { def apply(x: Float, y: Float, z: Float) = new Point3D(x, y, z) }
class Point2D(x: Float, y: Float) extends Point[TwoD](Array(x, y))
object Point2D { def apply(x: Float, y: Float) = new Point2D(x, y) }
class Vector3D(x: Float, y: Float, z: Float) extends Vector[ThreeD](Array(x, y, z))
object Vector3D { def apply(x: Float, y: Float, z: Float) = new Vector3D(x, y, z) }
