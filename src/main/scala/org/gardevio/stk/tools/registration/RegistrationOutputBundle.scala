/*
 * Packs a config file, a parameter file and a log file into one zip archive, and unpacks such an
 * archive back into temporary files. zip writes them under the fixed entry names "config",
 * "parameters" and "log" and stops at the first failure. unzip looks up exactly those names, so
 * both sides must keep the names in step. Errors come back as Try values.
 */
package org.gardevio.stk.tools.registration

import java.io.{FileOutputStream, File}
import java.util.zip.{ZipFile, ZipEntry, ZipOutputStream}

import org.apache.commons.io.IOUtils

import scala.util.{Failure, Success, Try}
import scala.collection.JavaConverters._

case class RegistrationOutputBundle(configfile: File, parameterfile : File, logfile: File) {

  def zip(zipfile: File) : Try[Unit] = {
    compress(zipfile, List(configfile, parameterfile, logfile))
  }

  private def compress(zipfile: File, files: List[File]) : Try[Unit] = {
    val zip = new ZipOutputStream(new FileOutputStream(zipfile.getAbsolutePath))

    def zipFile(file : File, name : String) : Try[Unit] = Try {
      // lazily reads the file byte by byte, so any encoding is zipped as it is; -1 marks its end
      def readByte(input: java.io.InputStream): Stream[Int] = input.read() #:: readByte(input)
      zip.putNextEntry(new ZipEntry(name))
      val in = new java.io.BufferedInputStream(new java.io.FileInputStream(file.getCanonicalPath))
      // Every byte is collected into a List before any is written, so memory use grows with the
      // file's size.
      try readByte(in).takeWhile(_ > -1).toList.foreach(zip.write(_))
      finally in.close()
      zip.closeEntry()
    }

    val zipped = for {
      _ <- zipFile(configfile, "config")
      _ <- zipFile(parameterfile, "parameters")
      _ <- zipFile(logfile, "log")
    } yield ()
    // Closed whether or not each entry was written, so that no failure leaves the file open.
    val closed = Try(zip.close())
    // If an entry fails, that failure is returned and any close error is dropped; a close failure
    // surfaces only when all three entries succeed.
    zipped.flatMap(_ => closed)
  }



}

object RegistrationOutputBundle {

  def unzip(bundle : File) : Try[RegistrationOutputBundle] = {
    def extractFile(rootzip : ZipFile, entryMap : Map[String, ZipEntry], key : String) : Try[File] = {
      val tmpFileOrNone = entryMap.get(key).map(zipEntry => {
        // createTempFile needs a prefix of at least three characters, which each of the three
        // entry names meets.
        val tmp = File.createTempFile(zipEntry.getName, "")
        tmp.deleteOnExit()
        val outputStream = new FileOutputStream(tmp)
        val inputStream = rootzip.getInputStream(zipEntry)
        try IOUtils.copy(inputStream, outputStream)
        finally { inputStream.close(); outputStream.close() }
        tmp
      })
      tmpFileOrNone match {
        case Some(f) => Success(f)
        // The archive is closed here on a missing entry because the yield that would otherwise
        // close it never runs.
        case None => rootzip.close(); Failure(new Exception(s"could not find key $key in zip file"))
      }
    }

    for {
      rootzip <- Try { new ZipFile(bundle) }
      entries = rootzip.entries().asScala
      // If the archive holds a name twice, toMap keeps the last entry for it.
      entryMap = entries.map(e => (e.getName, e)).toMap
      configfile <- extractFile(rootzip, entryMap, "config")
      paramfile <- extractFile(rootzip, entryMap, "parameters")
      logfile <- extractFile(rootzip, entryMap, "log")
    } yield {
      rootzip.close()
      RegistrationOutputBundle(configfile, paramfile, logfile)
    }
  }

}
