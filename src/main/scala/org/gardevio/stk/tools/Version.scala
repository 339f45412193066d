package org.gardevio.stk.tools

object Version {
  // kept equal to the version in pom.xml; results of another version are refused when read
  val value = "0.1.0"
}
