package com.mapr.ojai

import java.io.FileInputStream
import java.lang.reflect.{InvocationHandler, Method, Proxy}

import org.ojai.Document
import org.ojai.json.Json
import org.ojai.store._

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * Stand-in for MapR Database JSON's OJAI driver: a table is a local file of JSON documents, and
 * only the calls that the programs make are answered (getStore, findById, close).
 */
class MapRJsonDriver extends Driver {
  // OJAI's DriverManager instantiates the drivers that ServiceLoader lists without registering them.
  DriverManager.registerDriver(this)

  def getName: String = "mapr"

  def accepts(url: String): Boolean = url.startsWith("ojai:mapr:")

  def connect(url: String, options: Document): Connection = answer[Connection] {
    case ("getStore", Array(tablePath: String)) => answer[DocumentStore] {
      case ("findById", Array(id: String)) => findById(tablePath, id)
      case ("close", _) => null
    }
    case ("close", _) => null
  }

  private def findById(tablePath: String, id: String): Document = {
    val stream = Json.newDocumentStream(new FileInputStream(tablePath))
    try stream.asScala.find(_.getIdString == id).orNull finally stream.close()
  }

  /** An implementation of T that answers the calls that `calls` knows and refuses the others. */
  private def answer[T](calls: PartialFunction[(String, Array[AnyRef]), AnyRef])(implicit tag: ClassTag[T]): T = {
    val handler = new InvocationHandler {
      def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        calls.applyOrElse((method.getName, Option(args).getOrElse(Array.empty[AnyRef])),
          (_: (String, Array[AnyRef])) => throw new UnsupportedOperationException(method.toString))
    }
    Proxy.newProxyInstance(getClass.getClassLoader, Array(tag.runtimeClass), handler).asInstanceOf[T]
  }

  def getValueBuilder: ValueBuilder = ???
  def newDocument(): Document = ???
  def newDocument(json: String): Document = ???
  def newDocument(map: java.util.Map[String, AnyRef]): Document = ???
  def newDocument(bean: AnyRef): Document = ???
  def newDocumentBuilder(): org.ojai.DocumentBuilder = ???
  def newMutation(): DocumentMutation = ???
  def newCondition(): QueryCondition = ???
  def newQuery(): Query = ???
  def newQuery(json: String): Query = ???
}
