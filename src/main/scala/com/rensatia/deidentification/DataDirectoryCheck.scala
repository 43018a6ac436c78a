package com.rensatia.deidentification

import java.io.{ FileNotFoundException, IOException }
import java.net.URI
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{ FileSystem, Path }

object DataDirectoryCheck {

  /**
    * Initialize File System with MapR file system uri
    * @return FileSystem
    */

  def initFileSystem(): FileSystem = {
    val conf = new Configuration()
    val maprfsUri = "maprfs:///"
    conf.set("fs.default.name", maprfsUri)
    conf.set("fs.maprfs.impl", "com.mapr.fs.MapRFileSystem")
    FileSystem.get(URI.create(maprfsUri), conf)
  }

  /**
    * Check Whether the data directory is a valid directory
    * @param fs
    * @param dataDirectory
    * @return Path
    */
  def verifyDataDirectoryPath(fs: FileSystem, dataDirectory: String): Path = {
    val path = new Path(dataDirectory)
    try {
      val fstatus = fs.getFileStatus(path)
      // A path that exists but is a file becomes an IOException, so the handler below exits with
      // status 1.
      if (!fstatus.isDir) throw new IOException("Invalid Directory " + dataDirectory)
    } catch {
      // FileNotFoundException is an IOException, so this case must come before the general one to
      // report a missing path on its own.
      case e: FileNotFoundException => println("Invalid Path " + dataDirectory); System.exit(1)
      case e: IOException => println("IOException occurred"); System.exit(1);
    }
    path
  }
}
