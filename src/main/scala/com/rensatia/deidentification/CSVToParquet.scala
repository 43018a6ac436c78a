/*
 * Reads a comma-delimited CSV with a header row from S3, prints sample rows and the inferred
 * schema, then rewrites the data as Parquet.
 */
package com.rensatia.deidentification

import org.apache.spark.sql.SparkSession

object CSVToParquet {

  def main(args: Array[String]) {
    val spark = SparkSession.builder.appName("DeidentifyPHIApplication").getOrCreate

    // Schema inference makes Spark scan the input an extra time to choose column types.
    val df = spark.read.options(Map("inferSchema"->"true","delimiter"->",","header"->"true"))
      .csv("s3a://data-bucket.example/national-history.csv")

    df.show()
    df.printSchema()
    // With the default save mode, this write fails if the output path already exists.
    df.write.parquet("s3a://data-bucket.example/national-history.parquet")
  }
}
