package com.rensatia.deidentification

import java.io.{FileNotFoundException, IOException}
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.Logger
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.{Column, DataFrame, SparkSession, functions}
import org.ojai.Document
import org.ojai.store.{Connection, DocumentStore, DriverManager}

import scala.util.hashing.MurmurHash3

/**
 * Apply de-identification rules onto the COVID data
 * processed_deidentified_destination_path - can be local filesystem path or MapR-FS path
 *
 * */
object DeidentifyPHIApplicationCOVID {
  // Define UDF to perform hashing on the column value
  val deterministic_hash: UserDefinedFunction = udf((x: Any) => Option(x).map(v => Math.abs(MurmurHash3.stringHash(v.toString,-137723950))))

  /**
   * Initialize MapR FileSystem
   *
   * @return FileSystem Handle
   */
  def initFileSystem(): FileSystem = {
    val conf = new Configuration()
    val MAPRFS_URI = "maprfs:///"
    conf.set("fs.default.name", MAPRFS_URI)
    conf.set("fs.maprfs.impl", "com.mapr.fs.MapRFileSystem")
    FileSystem.get(URI.create(MAPRFS_URI), conf)
  }

  def verifyDataDirectoryPath(fs: FileSystem, dataDirectory: String): Path = {
    // verifying that the input recieved is a Directory and is not a File
    val path: Path = new Path(dataDirectory)
    try {
      val fstatus = fs.getFileStatus(path)
      if(!fstatus.isDir) {
        throw new IOException("Invalid Directory " + dataDirectory)
      }
    }
    catch {
      case e: FileNotFoundException =>
        println("Invalid Path " + dataDirectory)
        System.exit(1)
      case e: IOException =>
        println("IOException occurred")
        System.exit(1)
    }

    return path
  }

  def loadRulesDocument(connection: Connection, rulesTable: String, schemaName: String): Document = {
    // Get handle to rules table to obtain de-identification rules
    val store: DocumentStore = connection.getStore(rulesTable)

    // Load OMOP DeIdentification Rules JSON document
    try return store.findById(schemaName) finally store.close()
  }

  def joinTables(dataDF: DataFrame, crosswalkDateSkewsDF: DataFrame): DataFrame = {
    val addRandomIdDF = if(dataDF.columns.contains("PERSON_ID")) {
      dataDF.join(crosswalkDateSkewsDF, dataDF("PERSON_ID") === crosswalkDateSkewsDF("pr_person_id"),
        "left")
    }
    else {
      dataDF
    }
    return addRandomIdDF
  }

  def applyRules(df: DataFrame, col: Column, userDocument: Document, ruleKey: String): Column = {
    // Validate if transformation rules exist for this column
    System.out.println("New Field:" + ruleKey)
    val maskedCol = if(userDocument.getString(ruleKey.concat(".Null")) == "X") functions.lit("")
    else {
      if(userDocument.getString(ruleKey.concat(".TimeShift")) == "X") {
        // Shift the date back by a random number of days between 1 and time_shift
        System.out.println("Date type... adding...")
        functions.date_add(col, (functions.lit(1) + functions.floor(functions.lit(userDocument.getInt("time_shift")) * functions.rand())).cast("int") * functions.lit(-1))
      }
      else {
        // For now, return the same column
        System.out.println("Returning column...")
        col
      }
    }
    return maskedCol
  }

  def applyReplace(df: DataFrame, col: Column, userDocument: Document, ruleKey: String): DataFrame = {
    System.out.println("Apply Replace:" + ruleKey)
    // Replace the column value with its deterministic hash if required
    val maskedDF = if( userDocument.getString(ruleKey.concat(".Replace")) == "X") {
      val columnName = ruleKey.substring(ruleKey.lastIndexOf('.')+1).trim
      df.withColumn(columnName ,deterministic_hash(col))
    }
    else {
      // Return the same column
      System.out.println("Returning column...")
      df
    }
    return maskedDF
  }

  def deIdentifyDate(columnNames: Array[String], userDocument: Document, tableName: String, rulesAppliedDF: DataFrame): DataFrame = {
    val deidentifiedDF = columnNames.foldLeft(rulesAppliedDF) {
      (tmpdf, c) => {
        // pull year/month from date field if needed
        if(c == "year_of_birth" && userDocument.getString(tableName.concat(".").concat(c) + ".TimeShift") == "X"
          && userDocument.getString(tableName.concat(".").concat(c) + ".Keep") == "X"
        ) {
          tmpdf.withColumn(c, functions.year(tmpdf("birth_datetime")))
        }
        else if(c == "month_of_birth") {
          if (userDocument.getString(tableName.concat(".").concat(c) + ".TimeShift") == "X") {
            if(userDocument.getString(tableName.concat(".").concat(c) + ".Keep") == "X") {
              tmpdf.withColumn(c, functions.month(tmpdf("birth_datetime")))
            }
            else {
              // This has already been taken care of with appy_rules()
              tmpdf.withColumn(c, rulesAppliedDF(c))
            }
          }
          else {
            // this has already been taken care of with apply_rules
            tmpdf.withColumn(c, rulesAppliedDF(c))
          }
        }
        else {
          // Create the same column again
          tmpdf.withColumn(c, rulesAppliedDF(c))
        }
      }
    }
    return deidentifiedDF
  }

  def main(args: Array[String]): Unit = {
    val logger: Logger = Logger.getLogger("DeidentifyPHIApplicationCOVID")

    logger.info("Starting DeidentifyPHIApplicationCOVID...")

    if (args.length < 4) {
      System.err.println("Usage: DeidentifyPHIApplicationCOVID rulesTable_path schemaName <csv/parquet files directory> <processed_deidentified_destination_path> ")
      System.err.println("Example: $SPARK_HOME/bin/spark-submit --master yarn --class com.rensatia.deidentification.DeidentifyPHIApplicationCOVID tch-deidentification-1.0-jar-with-dependencies.jar /user/mapr/pedsnet pedsnet maprfs:///user/mapr/omop/raw/ maprfs:///user/mapr/omop/deidentified")
      System.exit(1)
    }

    val Array(rulesTable, schemaName, dataDirectory, processedDirectory) = args

    val spark = SparkSession.builder().appName("DeidentifyPHIApplicationCOVID").getOrCreate()

    // Create Connection to MapR Database JSON table
    val connection = DriverManager.getConnection("ojai:mapr:")

    // Get the rules document
    val userDocument = loadRulesDocument(connection, rulesTable, schemaName)

    // Initialize MapR FileSystem
    val fs = initFileSystem()

    // Validate directory path provided as input
    val path = verifyDataDirectoryPath(fs, dataDirectory)

    // Fetch list of files from the provided directory
    val filesList = fs.listFiles(path,false)

    // Loop through all files in a given Directory and apply rules to each column of every file
    while (filesList.hasNext()) {
      // Each file in the input directory
      val eachFile = filesList.next().getPath().toUri()
      System.out.println("Loading file:" + eachFile)

      // retrieve the table name without the file extension, it is used to lookup rules in the Json
      val fileName = eachFile.toString.split("/").last
      val tableName = fileName.substring(0, fileName.lastIndexOf("."))

      // load the file into DataFrame
      val dataDF = spark.read.option("header",true).option("delimiter",",").csv(eachFile.toString())

      // In case the file contains just a header, we ignore it
      if (!dataDF.head(1).isEmpty) {
        // list of column names to iterate and apply transformation rules
        val columnNames = dataDF.columns

        // Apply rules the data in each column of current table
        val rulesAppliedDF = columnNames.foldLeft(dataDF) {
          (tmpdf, c) => tmpdf.withColumn(c, applyRules(tmpdf, tmpdf(c), userDocument, tableName + "." + c))
        }

        // Rebuild year/month of birth from the shifted birth_datetime
        val deidentifiedDF = deIdentifyDate(columnNames, userDocument, tableName, rulesAppliedDF)

        // 2nd pass for any 'pseudonymize' transformations
        val replaceRulesAppliedDF = columnNames.foldLeft(deidentifiedDF) {
          (tmpdf, c) => applyReplace(tmpdf, tmpdf(c), userDocument, tableName + "." + c)
        }

        // Write to destination path in parquet format
        replaceRulesAppliedDF.write.mode("overwrite").parquet(processedDirectory + "/parquet/" + tableName)
        // Write to destination path in CSV format
        replaceRulesAppliedDF.repartition(1).write.mode("overwrite").option("header", "true").format("csv").save(processedDirectory + "/csv/" + tableName)

        replaceRulesAppliedDF.show(10)
      }
    }

    // Close the OJAI connection and release any resources held by the connection
    connection.close()
  }

}
