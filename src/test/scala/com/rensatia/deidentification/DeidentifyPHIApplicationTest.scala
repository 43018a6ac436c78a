/*
 * Runs DeidentifyPHIApplication once on the pedsnet fixtures and checks that each person's birth
 * and visit dates move back by the same 1 to 30 days. It also checks that the output keeps the
 * input's column order and adds no offset column. The second test checks the exit status and
 * message for a missing or non-directory data path.
 */
package com.rensatia.deidentification

import java.io.File

import org.junit.Assert._
import org.junit.Test
import SparkTest._

class DeidentifyPHIApplicationTest {

  // person.csv has birth_datetime before year_of_birth and month_of_birth.
  @Test def shiftsEachPersonsDatesAndWritesNoOffsets(): Unit = {
    val dest = destination()
    // Output tables go directly under the destination, with no csv or parquet subdirectory.
    DeidentifyPHIApplication.main(Array(rules, "pedsnet", maprfs("pedsnet"), "maprfs://" + dest))

    val person = rows(new File(dest, "person"))
    // The exact field list shows that no offset column was added and that mrn is kept.
    assertEquals(Seq("person_id", "birth_datetime", "year_of_birth", "month_of_birth", "person_source_value", "mrn"), person.head.schema.fieldNames.toSeq)
    val offsets = person.map(row => row.getString(0) -> daysBack(row, "birth_datetime", "2010-01-01")).toMap
    assertTrue(offsets.values.forall(days => days >= 1 && days <= 30))
    person.foreach { row =>
      assertEquals((2009, 12, ""), (row.getAs[Int]("year_of_birth"), row.getAs[Int]("month_of_birth"), row.getAs[String]("person_source_value")))
    }
    val visit = rows(new File(dest, "visit"))
    assertEquals(Seq("person_id", "visit_start_date", "mrn"), visit.head.schema.fieldNames.toSeq)
    // With no offset column, each visit's offset is compared with its person's birth offset; a
    // visit whose person_id has no person row makes offsets throw NoSuchElementException.
    visit.foreach(row => assertEquals(offsets(row.getString(0)), daysBack(row, "visit_start_date", "2020-03-01")))
  }

  @Test def exitsOnAMissingOrFileDataDirectory(): Unit = {
    // A missing directory prints "Invalid Path" and the URI, then exits with 1.
    assertEquals((1, "Invalid Path " + maprfs("nope") + "\n"), exit(DeidentifyPHIApplication.main(Array(rules, "pedsnet", maprfs("nope"), "x"))))
    // Only the status is checked when the data path is a file.
    assertEquals(1, exit(DeidentifyPHIApplication.main(Array(rules, "pedsnet", maprfs("pedsnet/person.csv"), "x")))._1)
  }
}
