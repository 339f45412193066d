// Stand-in for the core library org.gardevio.stk.core, which no registry serves.
package org.gardevio.stk

package object core {
  // The real library loads native code here; the stand-in has none to load.
  def initialize(): Unit = ()
}
