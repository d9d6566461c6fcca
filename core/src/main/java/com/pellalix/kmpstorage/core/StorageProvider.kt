/*
 * Pairs a name with the Storage instance a provider supplies.
 */
package com.pellalix.kmpstorage.core

interface StorageProvider {
    val name: String
    val storage: Storage
}
