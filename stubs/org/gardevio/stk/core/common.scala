// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk.core.common

// A pixel type that an image can be read as.
trait ScalarValue[A] { def fromDouble(d: Double): A }

object ScalarValue {
  implicit object ShortValue extends ScalarValue[Short] { def fromDouble(d: Double) = d.toShort }
  implicit object IntValue extends ScalarValue[Int] { def fromDouble(d: Double) = d.toInt }
  implicit object FloatValue extends ScalarValue[Float] { def fromDouble(d: Double) = d.toFloat }
  implicit object DoubleValue extends ScalarValue[Double] { def fromDouble(d: Double) = d }
}
