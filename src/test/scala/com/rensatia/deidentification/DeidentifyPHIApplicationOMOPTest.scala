/*
 * Runs DeidentifyPHIApplicationOMOP on the omop fixtures and checks that each person's dates move
 * back by one offset of 1 to 30 days, shared across person, visit and location. The test also
 * checks the upper-case person columns, the emptied fields and which tables are written. The
 * second test checks that a missing or non-directory data path exits with status 1.
 */
package com.rensatia.deidentification

import java.io.File

import org.junit.Assert._
import org.junit.Test
import SparkTest._

class DeidentifyPHIApplicationOMOPTest {

  @Test def shiftsEachPersonsDatesByOneOffsetInEveryTable(): Unit = {
    val dest = destination()
    val args = Array(rules, "omop", maprfs("omop"), "maprfs://" + dest)
    DeidentifyPHIApplicationOMOP.main(args)
    DeidentifyPHIApplicationOMOP.main(args) // a rerun overwrites the destination

    val person = rows(new File(dest, "parquet/person"))
    // Only these columns, in this order, so no mrn column is written for person.
    assertEquals(Seq("PERSON_ID", "YEAR_OF_BIRTH", "MONTH_OF_BIRTH", "BIRTH_DATETIME", "PERSON_SOURCE_VALUE"), person.head.schema.fieldNames.toSeq)
    // Person id to days shifted back, for example 7 when a birth moves a week earlier.
    val offsets = person.map(row => row.getString(0) -> daysBack(row, "BIRTH_DATETIME", "2010-01-01")).toMap
    assertTrue(offsets.values.forall(days => days >= 1 && days <= 30))
    person.foreach { row =>
      assertEquals((2009, 12, ""), (row.getAs[Int]("YEAR_OF_BIRTH"), row.getAs[Int]("MONTH_OF_BIRTH"), row.getAs[String]("PERSON_SOURCE_VALUE")))
    }
    for ((table, column) <- Seq("visit" -> "VISIT_START_DATE", "location" -> "LOCATION_DATE"))
      // Map equality requires the same person ids and the same offset, so a person moved back 7
      // days has visit and location dates moved back 7 days too.
      assertEquals(offsets, rows(new File(dest, "parquet/" + table)).map(row => row.getString(0) -> daysBack(row, column, "2020-03-01")).toMap)
    assertTrue(new File(dest, "csv/location").isDirectory)
    // Output is written as both CSV and Parquet, and no note table is written.
    assertFalse(new File(dest, "parquet/note").exists)
  }

  @Test def exitsOnAMissingOrFileDataDirectory(): Unit = {
    assertEquals((1, "Invalid Path " + maprfs("nope") + "\n"), exit(DeidentifyPHIApplicationOMOP.main(Array(rules, "omop", maprfs("nope"), "x"))))
    assertEquals(1, exit(DeidentifyPHIApplicationOMOP.main(Array(rules, "omop", maprfs("omop/person.csv"), "x")))._1)
  }
}
