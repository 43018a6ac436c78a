package com.rensatia.deidentification

import java.io.{ByteArrayOutputStream, File, FileReader}
import java.nio.file.Files
import java.security.Permission
import java.sql.Date
import java.time.LocalDate
import java.util.Properties

import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert.fail

import scala.collection.JavaConverters._

/** The Spark session that the programs' main methods join, with the settings that stubs/spark-submit gives them. */
object SparkTest {
  val spark: SparkSession = {
    val conf = new Properties
    conf.load(new FileReader("stubs/conf/spark-defaults.conf"))
    conf.asScala.foreach { case (key, value) => System.setProperty(key, value) }
    SparkSession.builder.getOrCreate()
  }

  val rules: String = new File("src/test/resources/rules.json").getAbsolutePath

  /** A data directory of src/test/resources, or a path in it, on MapR XD. */
  def maprfs(path: String): String = "maprfs://" + new File("src/test/resources", path).getAbsolutePath

  /** A new destination directory on the local disk. */
  def destination(): File = Files.createTempDirectory("deidentified").toFile

  def rows(path: File): Array[Row] = spark.read.parquet(path.getPath).collect()

  /** The days from the date of row's column to the original date. */
  def daysBack(row: Row, column: String, original: String): Long =
    LocalDate.parse(original).toEpochDay - row.getAs[Date](column).toLocalDate.toEpochDay

  case class Exit(status: Int) extends SecurityException

  /** The status that body exits with, and what it printed. */
  def exit(body: => Unit): (Int, String) = {
    val out = new ByteArrayOutputStream
    System.setSecurityManager(new SecurityManager {
      override def checkPermission(permission: Permission): Unit = ()
      override def checkExit(status: Int): Unit = throw Exit(status)
    })
    try {
      Console.withOut(out)(body)
      fail("no exit")
      (0, "")
    } catch {
      case Exit(status) => (status, out.toString)
    } finally System.setSecurityManager(null)
  }
}
