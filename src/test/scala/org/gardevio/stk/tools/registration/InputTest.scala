/*
 * Checks that the file context and the remote context read meshes, landmark CSV files and 2D and
 * 3D VTK images alike. readsEachInput writes one small file of each kind into a folder and reads
 * each back through whichever context and URI builder it is given. The file test passes file URIs
 * and also reads back a statistical mesh model it writes with jHDF. The remote test serves the
 * same folder from a local HTTP server and passes http URIs. Inputs of the wrong kind, a missing
 * file and a foreign scheme must each come back as a Failure.
 */
package org.gardevio.stk.tools.registration

import java.io.{File, PrintWriter}
import java.net.{InetSocketAddress, URI}
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import io.jhdf.HdfFile
import org.gardevio.stk.core.geometry.{Point2D, Point3D}
import org.junit.Assert._
import org.junit.Test

class InputTest {

  // Writes one file of each kind into dir and reads each back through the context.
  def readsEachInput(context: ConfigExecutionContext, dir: File, uri: String => URI): Unit = {
    // Inside the anonymous PrintWriter body, write(content) resolves to PrintWriter's own write,
    // not to this function. The body also closes the writer, so each file is complete before
    // anything reads it.
    def write(name: String, content: String) = new PrintWriter(new File(dir, name)) { write(content); close() }
    // Three points and one triangle. "POLYGONS 1 4" means one cell of four numbers: the vertex
    // count 3, then three point ids.
    write("mesh.vtk", "# vtk DataFile Version 3.0\nm\nASCII\nDATASET POLYDATA\nPOINTS 3 float\n0 0 0 1 0 0 0 1 0\nPOLYGONS 1 4\n3 0 1 2\n")
    // The spaces after commas and the blank line require the reader to trim fields and skip empty
    // lines.
    write("landmarks3d.csv", "a, 1, 2, 3\n\nb,4,5,6\n")
    write("landmarks2d.csv", "a,1,2\n")
    val image = "# vtk DataFile Version 3.0\ni\nASCII\nDATASET STRUCTURED_POINTS\nDIMENSIONS 2 %d 1\nORIGIN 1 2 0\nSPACING 0.5 0.5 1\nPOINT_DATA %d\nSCALARS s float 1\nLOOKUP_TABLE default\n1 2 3 4 5 6\n"
    write("image2d.vtk", image.format(3, 6))
    write("image3d.vtk", image.format(2, 4))

    val mesh = context.readMesh(uri("mesh.vtk")).get
    assertEquals(IndexedSeq(Point3D(0, 0, 0), Point3D(1, 0, 0), Point3D(0, 1, 0)), mesh.points)
    assertEquals(IndexedSeq((0, 1, 2)), mesh.cells)
    assertEquals(IndexedSeq(("a", Point3D(1, 2, 3)), ("b", Point3D(4, 5, 6))), context.readLandmarks3D(uri("landmarks3d.csv")).get)
    assertEquals(IndexedSeq(("a", Point2D(1, 2))), context.readLandmarks2D(uri("landmarks2d.csv")).get)
    val image2D = context.readScalarImage2D[Short](uri("image2d.vtk")).get
    // Size (2, 3) comes from the first two DIMENSIONS, and origin (1, 2) from the first two ORIGIN
    // values. The six values are read as Short.
    assertEquals((IndexedSeq(2, 3), (1 to 6).map(_.toShort), Point2D(1, 2)), (image2D.size, image2D.values, image2D.origin))
    val image3D = context.readScalarImage3D[Float](uri("image3d.vtk")).get
    assertEquals((IndexedSeq(2, 2, 1), IndexedSeq(1f, 2f, 3f, 4f)), (image3D.size, image3D.values))
    // A landmark file read as a mesh must fail instead of yielding a mesh.
    assertTrue(context.readMesh(uri("landmarks3d.csv")).isFailure)
  }

  @Test def theFileContextReadsFilesAndModels(): Unit = {
    val dir = Files.createTempDirectory("inputs").toFile
    readsEachInput(ConfigExecutionContext.FileExecutionContext, dir, new File(dir, _).toURI)
    // The file context is handed an http URI and must refuse it.
    assertTrue(ConfigExecutionContext.FileExecutionContext.readMesh(new URI("http://127.0.0.1/mesh.vtk")).isFailure)

    // a triangle whose mean shape is shifted by (1, 0, 0), with one basis vector along z at point 2
    val file = new File(dir, "model.h5")
    val hdf = HdfFile.write(file.toPath)
    val representer = hdf.putGroup("representer")
    // Points are stored one row per coordinate: x of all points, then y, then z. This gives points
    // (0,0,0), (1,0,0) and (0,1,0).
    representer.putDataset("points", Array(Array(0.0, 1, 0), Array(0.0, 0, 1), Array(0.0, 0, 0)))
    representer.putDataset("cells", Array(Array(0), Array(1), Array(2)))
    val model = hdf.putGroup("model")
    // The mean is flattened point by point: (1,0,0), (2,0,0), (1,1,0), each point shifted by (1,
    // 0, 0).
    model.putDataset("mean", Array(1.0, 0, 0, 2, 0, 0, 1, 1, 0))
    // Nine rows, one per coordinate, for a rank of one. Only the last row, the z of point 2, is
    // nonzero.
    model.putDataset("pcaBasis", Array(Array(0.0), Array(0.0), Array(0.0), Array(0.0), Array(0.0), Array(0.0), Array(0.0), Array(0.0), Array(1.0)))
    model.putDataset("pcaVariance", Array(4.0))
    hdf.close()
    val read = ConfigExecutionContext.FileExecutionContext.readGardevioMeshModel(file.toURI).get
    assertEquals(IndexedSeq((0, 1, 2)), read.mesh.cells)
    assertEquals(IndexedSeq(Point3D(1, 0, 0), Point3D(2, 0, 0), Point3D(1, 1, 6)),
      read.instance(breeze.linalg.DenseVector(3f)).points)
  }

  @Test def theRemoteContextReadsWhatTheServerSends(): Unit = {
    val dir = Files.createTempDirectory("served").toFile
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        // The request path maps straight onto the folder, so "/mesh.vtk" serves dir/mesh.vtk.
        val file = new File(dir, exchange.getRequestURI.getPath)
        if (file.isFile) {
          // Response headers must be added before sendResponseHeaders, after which they can no
          // longer change.
          exchange.getResponseHeaders.add("Content-Disposition", s"attachment; filename=${file.getName}")
          // A known length sends a fixed-length body. The -1 on the 404 branch sends no body at
          // all.
          exchange.sendResponseHeaders(200, file.length)
          Files.copy(file.toPath, exchange.getResponseBody)
        } else exchange.sendResponseHeaders(404, -1)
        exchange.close()
      }
    })
    server.start()
    def uri(name: String) = new URI(s"http://127.0.0.1:${server.getAddress.getPort}/$name")
    // The finally stops the server even when an assertion fails. stop(0) waits for no open
    // exchanges.
    try {
      readsEachInput(ConfigExecutionContext.RemoteExecutionContext, dir, uri)
      // A 404 from the server must become a Failure.
      assertTrue(ConfigExecutionContext.RemoteExecutionContext.readMesh(uri("missing.vtk")).isFailure)
      assertTrue(ConfigExecutionContext.RemoteExecutionContext.readGardevioMeshModel(uri("mesh.vtk")).isFailure)
    } finally server.stop(0)
  }
}
