package com.mapr.fs

import java.io.FileNotFoundException
import java.net.URI

import org.apache.hadoop.fs.{FileStatus, Path, RawLocalFileSystem}

/**
 * Stand-in for MapR XD's Hadoop file system: maprfs:///a/b is the local file /a/b.
 * File statuses are built from the local file here, as the parent's would take the maprfs URI
 * for a local one.
 */
class MapRFileSystem extends RawLocalFileSystem {
  override def getUri: URI = URI.create("maprfs:///")

  override def getScheme: String = "maprfs"

  override def getFileStatus(path: Path): FileStatus = {
    val file = pathToFile(path)
    if (!file.exists) throw new FileNotFoundException("File " + path + " does not exist")
    new FileStatus(file.length, file.isDirectory, 1, getDefaultBlockSize(path), file.lastModified, makeQualified(path))
  }

  override def listStatus(path: Path): Array[FileStatus] = {
    val file = pathToFile(path)
    if (file.isDirectory) file.list.sorted.map(name => getFileStatus(new Path(path, name)))
    else Array(getFileStatus(path))
  }
}
