/*
 * Declares a configuration trait whose transformationSpace is always typed ThreeD, whatever D is.
 */
package org.gardevio.stk.tools.registration

import org.gardevio.stk.core.geometry.{Dim, ThreeD}
import org.gardevio.stk.core.registration.TransformationSpace

object RegistrationToolConfigurations {

  trait TransformationSpaceConfiguration[D <: Dim]{
    def transformationSpace : TransformationSpace[ThreeD]
  }
}
