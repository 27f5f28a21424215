/*
 * Creating a video collection yields a new id, or rejects an empty or duplicate name.
 */
package com.soltevik.echotime.data.repository

sealed class CreateVideoCollectionResult {
    data class Created(val collectionId: Long) : CreateVideoCollectionResult()
    data object EmptyName : CreateVideoCollectionResult()
    data object DuplicateName : CreateVideoCollectionResult()
}
