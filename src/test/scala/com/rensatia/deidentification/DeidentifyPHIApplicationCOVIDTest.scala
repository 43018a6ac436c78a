/*
 * Runs DeidentifyPHIApplicationCOVID on the pedsnet fixtures, read through the maprfs scheme, and
 * inspects the Parquet it writes into a fresh local directory. The first test checks date shifts,
 * emptied fields, hashed mrn values and which tables are written. The second uses SparkTest.exit
 * to trap System.exit and capture stdout for bad arguments.
 */
package com.rensatia.deidentification

import java.io.File

import org.junit.Assert._
import org.junit.Test
import SparkTest._

class DeidentifyPHIApplicationCOVIDTest {

  @Test def shiftsDatesAndHashesReplacedValues(): Unit = {
    val dest = destination()
    // Arguments: rules file, data model name, source directory and destination URI.
    val args = Array(rules, "pedsnet", maprfs("pedsnet"), "maprfs://" + dest)
    DeidentifyPHIApplicationCOVID.main(args)
    DeidentifyPHIApplicationCOVID.main(args) // a rerun overwrites the destination

    val person = rows(new File(dest, "parquet/person"))
    person.foreach { row =>
      // Range(1, 31) excludes 31, so each birth must move back 1 to 30 days.
      assertTrue(Range(1, 31).contains(daysBack(row, "birth_datetime", "2010-01-01")))
      // Moving a first-of-January birth back 1 to 30 days always lands in the previous December,
      // hence year 2009 and month 12; the source value must be emptied.
      assertEquals((2009, 12, ""), (row.getAs[Int]("year_of_birth"), row.getAs[Int]("month_of_birth"), row.getAs[String]("person_source_value")))
    }
    val visit = rows(new File(dest, "parquet/visit"))
    visit.foreach(row => assertTrue(Range(1, 31).contains(daysBack(row, "visit_start_date", "2020-03-01"))))
    // Exactly one visit row must keep a null mrn.
    assertEquals(1, visit.count(_.getAs[Any]("mrn") == null))
    // Pairs of first column and mrn, with duplicates from the same person removed.
    val hashes = (person ++ visit).filter(_.getAs[Any]("mrn") != null).map(row => row.getString(0) -> row.getAs[Int]("mrn")).distinct
    // Each of persons 1 and 2 must appear once, so a person gets the same hash in both tables.
    assertEquals(Seq("1", "2"), hashes.map(_._1).toSeq.sorted)
    // No two persons may share a hash.
    assertEquals(hashes.length, hashes.map(_._2).distinct.length)
    assertTrue(new File(dest, "csv/visit").isDirectory)
    assertFalse(new File(dest, "parquet/note").exists)
  }

  @Test def exitsOnTooFewArgumentsAndAMissingOrFileDataDirectory(): Unit = {
    // Three arguments, with no destination, are too few.
    assertEquals(1, exit(DeidentifyPHIApplicationCOVID.main(Array(rules, "pedsnet", maprfs("pedsnet"))))._1)
    assertEquals((1, "Invalid Path " + maprfs("nope") + "\n"), exit(DeidentifyPHIApplicationCOVID.main(Array(rules, "pedsnet", maprfs("nope"), "x"))))
    // A file given as the data directory also exits with 1; its message is not checked.
    assertEquals(1, exit(DeidentifyPHIApplicationCOVID.main(Array(rules, "pedsnet", maprfs("pedsnet/person.csv"), "x")))._1)
  }
}
