package com.rensatia.deidentification

import java.io.{FileNotFoundException, IOException}
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{lit, _}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.ojai.Document
import org.ojai.store.{Connection, DriverManager}

object DeidentifyPHIApplicationOMOP {

  /**
   * Points the default filesystem at the maprfs root, so paths without a scheme resolve against
   * MapR XD.
   */
  def initFileSystem(): FileSystem = {
    val conf: Configuration = new Configuration
    val MAPRFS_URI: String = "maprfs:///"
    conf.set("fs.default.name", MAPRFS_URI)
    conf.set("fs.maprfs.impl", "com.mapr.fs.MapRFileSystem")
    FileSystem.get(URI.create(MAPRFS_URI), conf)
  }

  //Verify data directory path exists on MapR XD
  def verifyDataDirectoryPath(fs: FileSystem, dataDirectory: String): Path = {
    val path: Path = new Path(dataDirectory);
    // A path that is not a directory is reported through the IOException case below, so the
    // process exits with status 1 for either a missing path or a non-directory.
    try {
      val fstatus = fs.getFileStatus(path);
      if (!fstatus.isDir) {
        throw new IOException("Invalid Directory " + dataDirectory);
      }
    } catch {
      case e: FileNotFoundException => println("Invalid Path " + dataDirectory); System.exit(1)
      case i: IOException => println("IOException occurred"); System.exit(1)
    }
    path
  }

  //Load MapR-DB JSON table that contains de-identification rules for schemaName
  def loadRulesDocument(connection: Connection, rulesTable: String, schemaName: String): Document = {
    val store = connection.getStore(rulesTable);
    try store.findById(schemaName) finally store.close()
  }

  //Join person table with other tables based on person_id field to acquire random_date_offset
  def joinTables(dataDF: DataFrame, crosswalkDateSkewsDF: DataFrame): DataFrame = {

    //If Table contains PERSON_ID field then join with crosswalkDateSkewsDF to get the random_date_offset field
    //which will be used to de-identify fields of datatype DATE
    val addRandomIdDF = if (dataDF.columns.contains("PERSON_ID"))
      // A left join keeps every data row. Rows whose PERSON_ID has no match get a null
      // random_date_offset, and date_add then yields null for their shifted dates.
      dataDF.join(crosswalkDateSkewsDF, dataDF("PERSON_ID") === crosswalkDateSkewsDF("pr_person_id"), "left")
    else dataDF

    addRandomIdDF
  }

  //Join location table with other tables based on entity_id field to acquire random_date_offset
  def joinLocationTables(dataDF: DataFrame, crosswalkDateSkewsDF: DataFrame): DataFrame = {

    //If Table contains ENTITY_ID field then join with crosswalkDateSkewsDF to get the random_date_offset field
    //which will be used to de-identify fields of datatype DATE
    val addRandomIdDF = if (dataDF.columns.contains("ENTITY_ID"))
      // Location tables carry no PERSON_ID, so ENTITY_ID is matched against the same pr_person_id
      // key.
      dataDF.join(crosswalkDateSkewsDF, dataDF("ENTITY_ID") === crosswalkDateSkewsDF("pr_person_id"), "left")
    else dataDF

    addRandomIdDF
  }

  /**
   * Runs after applyRules. It rebuilds YEAR_OF_BIRTH and MONTH_OF_BIRTH from the already shifted
   * BIRTH_DATETIME when both flags are X, so BIRTH_DATETIME must exist in such tables.
   */
  def deIdentifyDate(columnNames: Array[String], userDocument: org.ojai.Document, tableName: String, rulesAppliedDF: DataFrame): DataFrame = {
    val deidentifiedDF = columnNames.foldLeft(rulesAppliedDF) { (tmpdf, c) => {

      if (c == "YEAR_OF_BIRTH" && userDocument.getString(tableName + "." + c + ".TimeShift") == "X" && userDocument.getString(tableName + "." + c + ".Keep") == "X")
        tmpdf.withColumn(c, year(tmpdf("BIRTH_DATETIME")))
      else if (c == "MONTH_OF_BIRTH" && userDocument.getString(tableName + "." + c + ".TimeShift") == "X" && userDocument.getString(tableName + "." + c + ".Keep") == "X")
        tmpdf.withColumn(c, month(tmpdf("BIRTH_DATETIME")))
      else tmpdf.withColumn(c, tmpdf(c))
    }
    }
    deidentifiedDF
  }

  def main(args: Array[String]) {
    val logger: Logger = Logger.getLogger("DeidentifyPHIApplicationOMOP")

    logger.info("Starting DeidentifyPHIApplicationOMOP...")
    if (args.length < 4) {
      System.err.println("Usage: DeidentifyPHIApplicationOMOP rulesTable_path schemaName <csv/parquet files directory> <processed_deidentified_destination_path> ")
      System.err.println("Example: $SPARK_HOME/bin/spark-submit --master yarn --class com.rensatia.deidentification.DeidentifyPHIApplicationOMOP tch-deidentification-1.0-jar-with-dependencies.jar /user/mapr/pedsnet pedsnet maprfs:///user/mapr/omop/raw/ maprfs:///user/mapr/omop/deidentified")
      System.exit(1)
    }

    // Exactly four arguments are expected. A fifth would fail this pattern with a MatchError.
    val Array(rulesTable, schemaName, dataDirectory, processedDirectory) = args

    val spark = SparkSession
      .builder
      .appName("DeidentifyPHIApplicationOMOP")
      .getOrCreate()

    import spark.implicits._
    import TCHFunctions.applyRules

    //Connect to MapR-DB JSON and load the rules table
    val connection: Connection = DriverManager.getConnection("ojai:mapr:")
    val userDocument: org.ojai.Document = loadRulesDocument(connection, rulesTable, schemaName)

    // Connect to MapR XD
    val fs: FileSystem = initFileSystem
    val path = verifyDataDirectoryPath(fs, dataDirectory)

    //Read Person table (csv files) into dataframe
    val personDF = spark.read.option("header", true).option("delimiter", "|").csv(path + "/person.csv")

    /* Assign a random integer between 1 and variable time_shift for every person and store it in a intermediateCrosswalkDateSkewsDF dataframe. This
     * integer will be used to de-identify fields of datatype DATE */
    val intermediateCrosswalkDateSkewsDF = personDF
      .withColumn("random_date_offset", lit(1) + floor(lit(userDocument.getInt("time_shift")) * rand()))
      .select("PERSON_ID", "random_date_offset")

    //Rename person_id column to pr_person_id in CrosswalkDateSkewed dataframe
    val crosswalkDateSkewsDF = intermediateCrosswalkDateSkewsDF.withColumn("pr_person_id", personDF("PERSON_ID")).drop("PERSON_ID")

    // Offsets are whole days in 1..time_shift. With time_shift 30, floor(30 * rand()) gives 0..29,
    // so the offset is 1..30.
    crosswalkDateSkewsDF.show()

    //List all the files under the directory passed as argument to the program
    val filesList = fs.listFiles(path, false)
    // The listing is not recursive. Every file found is read as pipe-delimited CSV.
    while (filesList.hasNext()) {

      val path = filesList.next().getPath().toUri()
      println("Loading file:" + path)

      val fileName = path.toString().split("/").last
      // This drops the last extension, e.g. "person.csv" becomes "person". The result is both the
      // rules key prefix and the output folder name. A name without a dot makes substring throw.
      val tableName = fileName.substring(0, fileName.lastIndexOf("."))

      //Create dataframe for every csv file
      val dataDF = spark.read.option("header", true).option("delimiter", "|").csv(path.toString())

      // Files with no data rows produce no output.
      if (!dataDF.head(1).isEmpty) {

        val columnNames: Array[String] = dataDF.columns
        val addRandomIdDF = if (tableName != "location" && tableName != "location_history")
          joinTables(dataDF, crosswalkDateSkewsDF)
        else joinLocationTables(dataDF, crosswalkDateSkewsDF)

        //For each column within a dataframe, de-identify the column
        val rulesAppliedDF = columnNames.foldLeft(addRandomIdDF) { (tmpdf, c) => {
          // Rule keys are "table.column", e.g. "person.BIRTH_DATETIME". Only the file's own
          // columns are processed, not the joined offset columns.
          tmpdf.withColumn(c, applyRules(tmpdf, tmpdf(c), userDocument, tableName + "." + c))
        }
        }

        // The helper columns are dropped so they never reach the output.
        val deidentifiedDF = deIdentifyDate(columnNames, userDocument, tableName, rulesAppliedDF).drop("random_date_offset", "pr_person_id")

        deidentifiedDF.write.mode("overwrite").parquet(processedDirectory + "/parquet/" + tableName)
        //save it as a single csv file
        deidentifiedDF.repartition(1).write.mode("overwrite").option("header", "true").format("csv").save(processedDirectory + "/csv/" + tableName)
        deidentifiedDF.show(10)
      }
    }

    connection.close()

  }

}
