/*
 * Loads meshes, landmark lists, statistical mesh models and 2D or 3D scalar images named by a URI,
 * through two implicit strategies with the same interface. The file strategy turns the URI into a
 * local java.io.File and passes it to the matching reader. The remote strategy first streams the
 * HTTP response into a temporary file through DownloadHelper, then passes that file to the same
 * readers. Each method returns a Try and chains its steps with flatMap, so a failed step skips the
 * reader. A remote read blocks the caller for at most 20 seconds.
 */
package org.gardevio.stk.tools.registration

import java.io._
import java.net.URI
import java.util.concurrent.TimeUnit

import org.gardevio.stk.core.common.ScalarValue
import org.gardevio.stk.core.geometry.{Point2D, Point3D}
import org.gardevio.stk.core.image.{DiscreteScalarImage3D, DiscreteScalarImage2D}
import org.gardevio.stk.core.io.{MeshIO, LandmarkIO, ImageIO, GardevioIO}
import org.gardevio.stk.core.mesh.TriangleMesh
import org.gardevio.stk.core.statisticalmodel.StatisticalMeshModel
import play.api.libs.iteratee.Input.{EOF, El}
import play.api.libs.iteratee.{Input, Done, Cont, Iteratee}
import play.api.libs.ws.{WSResponseHeaders => ResponseHeaders, WS}
import play.api.libs.ws.ning.NingWSClient
import com.ning.http.client.AsyncHttpClientConfig

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import scala.reflect.ClassTag
import scala.util.{Failure, Try}
import scala.reflect.runtime.universe.TypeTag

/**
 * One method per kind of data; an implementation decides how a URI becomes a readable file.
 */
trait ConfigExecutionContext {

  def readMesh(uri: URI): Try[TriangleMesh]

  def readLandmarks3D(uri: URI): Try[IndexedSeq[(String, Point3D)]]

  def readLandmarks2D(uri: URI): Try[IndexedSeq[(String, Point2D)]]

  def readGardevioMeshModel(uri: URI): Try[StatisticalMeshModel]

  def readScalarImage2D[A: ScalarValue : TypeTag](uri: URI): Try[DiscreteScalarImage2D[A]]

  def readScalarImage3D[A: ScalarValue : TypeTag : ClassTag](uri: URI): Try[DiscreteScalarImage3D[A]]
}

object ConfigExecutionContext {

  /**
   * new File(uri) throws for a URI that is not an absolute file URI without query or fragment; the
   * Try turns that into a Failure before any reader runs.
   */
  implicit object FileExecutionContext extends ConfigExecutionContext {

    override def readMesh(uri: URI): Try[TriangleMesh] = {
      for {
        file <- Try(new java.io.File(uri))
        mesh <- MeshIO.readMesh(file)
      } yield mesh
    }

    override def readLandmarks3D(uri: URI): Try[IndexedSeq[(String, Point3D)]] = {
      for {
        file <- Try(new java.io.File(uri))
        lms <- LandmarkIO.readLandmarks3D(file)
      } yield lms
    }

    override def readGardevioMeshModel(uri: URI): Try[StatisticalMeshModel] = {
      for {
        file <- Try(new java.io.File(uri))
        model <- GardevioIO.readGardevioMeshModel(file)
      } yield model
    }

    override def readLandmarks2D(uri: URI): Try[IndexedSeq[(String, Point2D)]] = {
      for {
        file <- Try(new java.io.File(uri))
        lms <- LandmarkIO.readLandmarks2D(file)
      } yield lms
    }

    /**
     * The reader is passed as a function value, and the pixel type's ScalarValue and TypeTag
     * instances are fixed here.
     */
    override def readScalarImage2D[pixel: ScalarValue : TypeTag](uri: URI): Try[DiscreteScalarImage2D[pixel]] = {
      Try(new File(uri)).flatMap {
        ImageIO.read2DScalarImage[pixel]
      }
    }

    override def readScalarImage3D[pixel: ScalarValue : TypeTag : ClassTag](uri: URI): Try[DiscreteScalarImage3D[pixel]] = {
      Try(new File(uri)).flatMap {
        ImageIO.read3DScalarImage[pixel]
      }
    }

  }

  /**
   * Every read downloads the whole resource to a temporary file before parsing it.
   */
  implicit object RemoteExecutionContext extends ConfigExecutionContext {

    override def readMesh(uri: URI): Try[TriangleMesh] = {
      DownloadHelper.downloadFile(uri).flatMap { file => MeshIO.readMesh(file) }
    }

    override def readLandmarks3D(uri: URI): Try[IndexedSeq[(String, Point3D)]] = {
      DownloadHelper.downloadFile(uri).flatMap { file => LandmarkIO.readLandmarks3D(file) }
    }

    override def readLandmarks2D(uri: URI): Try[IndexedSeq[(String, Point2D)]] = {
      DownloadHelper.downloadFile(uri).flatMap(file => LandmarkIO.readLandmarks2D(file))
    }

    override def readScalarImage2D[pixel: ScalarValue : TypeTag](uri: URI): Try[DiscreteScalarImage2D[pixel]] = {
      DownloadHelper.downloadFile(uri).flatMap(file => ImageIO.read2DScalarImage[pixel](file))
    }

    override def readScalarImage3D[pixel: ScalarValue : TypeTag : ClassTag](uri: URI): Try[DiscreteScalarImage3D[pixel]] = {
      DownloadHelper.downloadFile(uri).flatMap(file => ImageIO.read3DScalarImage[pixel](file))

    }

    override def readGardevioMeshModel(uri: URI) =
      Failure(new Exception("No implemented yet"))

  }

  object DownloadHelper {
    /**
     * Appends each chunk to the stream and recurses for the next one. On EOF it closes the stream
     * and finishes with the file path as its result. Empty input just waits for more.
     */
    private def fromStream(stream: OutputStream, filepath: String, extension: String): Iteratee[Array[Byte], String] = Cont {
      case EOF => {
        stream.close()
        Done(filepath, EOF)
      }
      case El(data) => {
        stream.write(data)
        fromStream(stream, filepath, extension)
      }
      case Input.Empty => fromStream(stream, filepath, extension)
    }

    /**
     * Called once with the response headers, before any body bytes. A non-200 status throws, which
     * fails the download future.
     */
    private def iterateeWrapper(headers: ResponseHeaders): Iteratee[Array[Byte], String] = {
      if (headers.status != 200) throw new Exception("Received failure response from remote repository")
      else {
        // Takes the text after the last "filename=" in the first Content-Disposition value, e.g.
        // "attachment; filename=mesh.vtk" gives "mesh.vtk".
        val filename = headers.headers("Content-Disposition")(0).split("filename=").last
        println("****** extracted filename = "+ filename)
        // Splits at the first dot: "mesh.vtk" gives ".vtk" and "a.b.vtk" gives ".b.vtk". With no
        // dot, indexWhere returns -1 and the whole name becomes the suffix.
        val extension = filename.splitAt(filename.indexWhere(_ == '.'))._2
        val tmpfile = java.io.File.createTempFile("resp", extension)
        tmpfile.deleteOnExit()

        val outputStream = new BufferedOutputStream(new FileOutputStream(tmpfile))
        fromStream(outputStream, tmpfile.getAbsolutePath, extension)
      }
    }

    def downloadFile(uri: String): Future[String] = {
      // A client of its own, closed when the download ends, so that none of its threads outlive it.
      implicit val client = new NingWSClient(new AsyncHttpClientConfig.Builder().build())
      val file = WS.clientUrl(uri)
        .get(iterateeWrapper).flatMap(stream => stream.run)
      // Runs on success and on failure alike.
      file.onComplete(_ => client.close())
      file
    }

    def downloadFile(uri: URI): Try[File] = {
      val url = uri.toURL
      val fileF = downloadFile(url.toString).map { case tmpfn => new File(tmpfn) }
      // A timeout or any failure inside the future is caught by Try and returned as a Failure.
      Try(Await.result(fileF, Duration.create(20, TimeUnit.SECONDS)))

    }
  }

}
