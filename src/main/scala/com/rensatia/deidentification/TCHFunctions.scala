package com.rensatia.deidentification

import org.apache.spark.sql.functions.{lit, _}
import org.apache.spark.sql.{Column, DataFrame}

object TCHFunctions {

  //Join person table with other tables based on person_id field to acquire random_date_offset
  def joinTables(dataDF: DataFrame, crosswalkDateSkewsDF: DataFrame): DataFrame = {

    //If Table contains person_id field then join with crosswalkDateSkewsDF to get the random_date_offset field
    //which will be used to de-identify fields of datatype DATE
    val addRandomIdDF = if (dataDF.columns.contains("person_id"))
      dataDF.join(crosswalkDateSkewsDF, dataDF("person_id") === crosswalkDateSkewsDF("pr_person_id"), "left")
    else dataDF

    addRandomIdDF
  }

  //Function to apply rules specified in rulesTable for every column in the dataframe
  def applyRules(df: DataFrame, col: Column, userDocument: org.ojai.Document, ruleKey: String): Column = {
    println("Field:" + ruleKey)

    if (userDocument.getString(ruleKey + ".Null") == "X") {
      lit("")
    }
    else {
      if (userDocument.getString(ruleKey + ".TimeShift") == "X") {
        //the date shift is applied only to fields marked for TimeShift
        println("Date type... adding...")
        date_add(col, df("random_date_offset").cast("int") * lit(-1))
      }
      else {
        println("Returning column...")
        col
      }
    }
  }

  /**
   * Lowercase twin of DeidentifyPHIApplicationOMOP.deIdentifyDate. year_of_birth and month_of_birth
   * are rebuilt from the shifted birth_datetime, and the other columns pass through unchanged.
   */
  def deIdentifyDate(columnNames: Array[String], userDocument: org.ojai.Document, tableName: String, rulesAppliedDF: DataFrame): DataFrame = {
    val deidentifiedDF = columnNames.foldLeft(rulesAppliedDF) { (tmpdf, c) => {

      if (c == "year_of_birth" && userDocument.getString(tableName + "." + c + ".TimeShift") == "X" && userDocument.getString(tableName + "." + c + ".Keep") == "X")
        tmpdf.withColumn(c, year(tmpdf("birth_datetime")))
      else if (c == "month_of_birth" && userDocument.getString(tableName + "." + c + ".TimeShift") == "X" && userDocument.getString(tableName + "." + c + ".Keep") == "X")
        tmpdf.withColumn(c, month(tmpdf("birth_datetime")))
      else tmpdf.withColumn(c, rulesAppliedDF(c))
    }
    }
    deidentifiedDF
  }

}
