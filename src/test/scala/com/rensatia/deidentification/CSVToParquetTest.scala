/*
 * Runs CSVToParquet.main against a local S3 server and checks that it turns a header CSV into a
 * Parquet copy beside it, with numeric columns read as integers. The companion object starts the
 * server process once before the class's tests and destroys it afterwards. The test writes the
 * input through the s3a file system from the shared Spark session's Hadoop configuration.
 */
package com.rensatia.deidentification

import java.io.File
import java.net.{Socket, URI}
import java.nio.file.Files

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{AnalysisException, Row}
import org.apache.spark.sql.types.IntegerType
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import SparkTest._

import scala.util.Try

object CSVToParquetTest {
  /**
   * Kept between startS3 and stopS3 so the process started before the tests can be destroyed after
   * them.
   */
  private var server: Process = _

  // S3 is the stand-in stubs/s3-server, with a new bucket for this run.
  @BeforeClass def startS3(): Unit = {
    server = new ProcessBuilder("stubs/s3-server", Files.createTempDirectory("s3").toString)
      .redirectErrorStream(true).redirectOutput(new File("target/s3-server.log")).start()
    // Polls the port every 200 ms for up to 60 seconds; a socket that connects and closes means
    // the server is listening.
    val deadline = System.currentTimeMillis + 60000
    while (Try(new Socket("127.0.0.1", 4568).close()).isFailure) {
      // Fails at once if the process has exited, rather than waiting for the deadline.
      assertTrue("s3-server did not start", server.isAlive && System.currentTimeMillis < deadline)
      Thread.sleep(200)
    }
  }

  @AfterClass def stopS3(): Unit = server.destroy()
}

class CSVToParquetTest {

  @Test def convertsTheCsvOnceToParquetBesideIt(): Unit = {
    val fs = FileSystem.get(URI.create("s3a://data-bucket.example/"), spark.sparkContext.hadoopConfiguration)
    val csv = fs.create(new Path("s3a://data-bucket.example/national-history.csv"))
    // One header line and two data rows, written straight to the object store with no Spark output
    // layout.
    csv.write("state,year,births\nTexas,2019,377599\nOhio,2019,134461\n".getBytes)
    csv.close()

    CSVToParquet.main(Array())

    val parquet = spark.read.parquet("s3a://data-bucket.example/national-history.parquet")
    // Only the columns after the first are checked, so year and births must be inferred as
    // integers, not strings.
    assertEquals(Seq(IntegerType, IntegerType), parquet.schema.fields.drop(1).map(_.dataType).toSeq)
    assertEquals(Set(Row("Texas", 2019, 377599), Row("Ohio", 2019, 134461)), parquet.collect().toSet)
    // A second run must fail with AnalysisException, so the Parquet written by the first run is
    // not overwritten.
    assertTrue(Try(CSVToParquet.main(Array())).failed.get.isInstanceOf[AnalysisException])
  }
}
