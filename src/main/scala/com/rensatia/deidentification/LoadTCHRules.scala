package com.rensatia.deidentification

import org.ojai.store.{Connection, DriverManager}

object LoadTCHRules {
  /**
   * Returns the rules document whose id is schemaName from the store at rulesTable.
   */
  def loadRulesDocument(connection: Connection, rulesTable: String, schemaName: String): org.ojai.Document = {
    val connection = DriverManager.getConnection("ojai:mapr:")
    val store = connection.getStore(rulesTable);
    store.findById(schemaName)
  }
}
