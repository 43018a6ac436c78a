/*
 * Runs a Spark job that loads a rules document from an OJAI table, gives every person a random
 * date offset, and de-identifies each file in the data directory. Each file is joined to the
 * person crosswalk, has each column rewritten by its table.column rule and its dates shifted, and
 * is written as Parquet under the destination path. The OJAI connection opened at start is closed
 * after the file loop.
 */
package com.rensatia.deidentification

import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.ojai.store._

object DeidentifyPHIApplication {

  def main(args: Array[String]): Unit = {

    val logger = Logger.getLogger("DeidentifyPHIApplication");
    logger.info("Starting DeidentifyPHIApplication...")
    if (args.length < 4) {
      System.err.println("Usage: DeidentifyPHIApplication rulesTable_path schemaName <csv/parquet files directory> <processed_deidentified_destination_path> ")
      System.err.println("Example: $SPARK_HOME/bin/spark-submit --master yarn --class com.rensatia.deidentification.DeidentifyPHIApplication tch-deidentification-1.0-jar-with-dependencies.jar /user/mapr/pedsnet pedsnet maprfs:///user/mapr/omop/raw/ maprfs:///user/mapr/omop/deidentified")
      System.exit(1);
    }
    // The pattern matches only an array of exactly four arguments.
    val Array(rulesTable, schemaName, dataDirectory, processedDirectory) = args;
    val spark = SparkSession.builder()
      .appName("DeidentifyPHIApplication")
      .getOrCreate()
    import spark.implicits._

    val connection = DriverManager.getConnection("ojai:mapr:");
    val userDocument = LoadTCHRules.loadRulesDocument(connection, rulesTable, schemaName)

    /* Load Person Data */
    val fs = DataDirectoryCheck.initFileSystem()
    val path = DataDirectoryCheck.verifyDataDirectoryPath(fs, dataDirectory)
    // person.csv seeds the crosswalk built next: each person_id gets an offset 1 +
    // floor(time_shift * rand()), so a time_shift of 30 gives 1 to 30.
    val personDF = spark.read.option("header", true).csv(path + "/person.csv")
    
    /* create cross walk random person_id and date skews */
    val crosswalkDateSkewsDF = personDF.withColumn("random_date_offset", lit(1) + floor(lit(userDocument.getInt("time_shift")) * rand())).select($"person_id", $"random_date_offset").withColumn("pr_person_id", personDF("person_id")).drop("person_id")
    /* Iterate all files in directory and apply de-identification*/
    val filesList = fs.listFiles(path, false);
    // Non-recursive listing, so only files directly in the directory are processed, person.csv
    // included.
    while (filesList.hasNext()) {
      val path = filesList.next().getPath.toUri
      println("Loading file:" + path);
      val fileName = path.toString().split("/").last
      // Strips the last extension, so "person.csv" gives table "person".
      val tableName = fileName.substring(0, fileName.lastIndexOf("."))
      val dataDF = spark.read.option("header", true).csv(path.toString)   
      // Captured before the join, so the crosswalk columns get no rules or date shift.
      val columnNames = dataDF.columns;
      val addRandomIdDF = TCHFunctions.joinTables(dataDF, crosswalkDateSkewsDF)
      val rulesAppliedDF = columnNames.foldLeft(addRandomIdDF) {
        (tmpdf, c) =>
          tmpdf.withColumn(c, TCHFunctions.applyRules(tmpdf, tmpdf(c), userDocument, tableName + "." + c))
      }
      val deidentifiedDF = TCHFunctions.deIdentifyDate(columnNames, userDocument, tableName, rulesAppliedDF).drop("random_date_offset", "pr_person_id");
      // Overwrite replaces any earlier output for the same table.
      deidentifiedDF.write.mode("overwrite").parquet(processedDirectory + "/" + tableName)
      deidentifiedDF.show(10)
    }
    connection.close();
  }

}
