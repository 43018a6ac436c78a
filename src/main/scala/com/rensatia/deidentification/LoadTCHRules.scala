/*
 * Looks up one rules document by schema-name id in a named OJAI store, then closes that store.
 */
package com.rensatia.deidentification

import org.ojai.store.Connection

object LoadTCHRules {
  def loadRulesDocument(connection: Connection, rulesTable: String, schemaName: String): org.ojai.Document = {
    val store = connection.getStore(rulesTable);
    // The finally block closes the store whether findById returns or throws.
    try store.findById(schemaName) finally store.close()
  }
}
