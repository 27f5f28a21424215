/*
 * Manages named video collections and their memberships through two DAOs, one holding collection
 * rows and one holding collection-to-video links. Counts are built in memory: every link is loaded
 * into a map from collection id to a set of video keys, and only keys in the caller's accessible
 * set are counted. Names are trimmed and must be non-empty and unused before a create or rename
 * writes. Membership changes deduplicate keys first, and moves and key migrations insert the new
 * links before deleting the old ones.
 */
package com.soltevik.echotime.data.repository

import com.soltevik.echotime.data.database.VideoCollectionDao
import com.soltevik.echotime.data.database.VideoCollectionVideoDao
import com.soltevik.echotime.data.entity.VideoCollectionEntity
import com.soltevik.echotime.data.entity.VideoCollectionVideoEntity
import com.soltevik.echotime.domain.model.VideoCollection
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.rules.VideoCollectionRules

class VideoCollectionRepository(
    private val collectionDao: VideoCollectionDao,
    private val collectionVideoDao: VideoCollectionVideoDao
) {

    /**
     * A collection with no links gets an empty set and a count of 0. For example, links {1: {a, b,
     * c}} and accessible {a, c} give collection 1 a count of 2.
     */
    suspend fun collectionsWithCounts(accessibleVideoKeys: Set<String>): List<VideoCollectionWithCount> {
        val relations = relationMap()
        return collectionDao.getAll().map { entity ->
            val videoKeys = relations[entity.collectionId].orEmpty()
            VideoCollectionWithCount(
                collection = entity.toDomain(),
                videoCount = videoKeys.count { videoKey -> videoKey in accessibleVideoKeys }
            )
        }
    }

    /**
     * Collections without links are absent from the map, and a key linked twice to one collection
     * collapses into one set entry.
     */
    suspend fun relationMap(): Map<Long, Set<String>> =
        collectionVideoDao.getAll()
            .groupBy { it.collectionId }
            .mapValues { (_, relations) ->
                relations.map { it.videoKey }.toSet()
            }

    suspend fun migrateVideoKeys(migrations: Map<String, String>) {
        if (migrations.isEmpty()) return
        val now = System.currentTimeMillis()
        // Each link whose key is a migration source is copied into the same collection under the
        // target key. Keys without a mapping are dropped.
        val insertions = collectionVideoDao.getAll()
            .mapNotNull { relation ->
                val newVideoKey = migrations[relation.videoKey] ?: return@mapNotNull null
                // The migrated relation gets a new createdAt of now, not the old relation's time.
                VideoCollectionVideoEntity(
                    collectionId = relation.collectionId,
                    videoKey = newVideoKey,
                    createdAt = now
                )
            }
        // When no link uses an old key, the method returns before the removal step, so nothing is
        // deleted.
        if (insertions.isEmpty()) return
        collectionVideoDao.insertAll(insertions)
        // The old keys are removed from every collection only after their replacements are
        // inserted.
        collectionVideoDao.removeVideoKeysFromAllCollections(migrations.keys.toList())
    }

    suspend fun createCollection(inputName: String): CreateVideoCollectionResult {
        val normalizedName = inputName.trim()
        if (normalizedName.isEmpty()) return CreateVideoCollectionResult.EmptyName
        // The check uses the trimmed name, so " Trips " collides with an existing "Trips".
        if (collectionDao.countByName(normalizedName) > 0) {
            return CreateVideoCollectionResult.DuplicateName
        }
        val now = System.currentTimeMillis()
        val collectionId = collectionDao.insert(
            VideoCollectionEntity(
                collectionName = normalizedName,
                createdAt = now,
                updatedAt = now
            )
        )
        return CreateVideoCollectionResult.Created(collectionId)
    }

    suspend fun renameCollection(collectionId: Long, inputName: String): RenameGroupResult {
        val normalizedName = inputName.trim()
        if (normalizedName.isEmpty()) return RenameGroupResult.EmptyName
        val current = collectionDao.get(collectionId) ?: return RenameGroupResult.NotFound
        // The collection's own name is no duplicate, so saving it unchanged succeeds.
        if (current.collectionName != normalizedName && collectionDao.countByName(normalizedName) > 0) {
            return RenameGroupResult.DuplicateName
        }
        // A result of 0 rows means the collection disappeared between the lookup and the update.
        if (collectionDao.rename(collectionId, normalizedName, System.currentTimeMillis()) == 0) {
            return RenameGroupResult.NotFound
        }
        return RenameGroupResult.Renamed
    }

    suspend fun addToCollection(collectionId: Long, videoKeys: List<String>): Int {
        val now = System.currentTimeMillis()
        val entities = videoKeys.distinct().map { videoKey ->
            VideoCollectionVideoEntity(collectionId, videoKey, now)
        }
        // Entries reported as -1 are not counted, so the result is the number of links actually
        // added. For example, keys [a, a, b] with a already linked become [a, b], and [-1, id]
        // counts as 1.
        return collectionVideoDao.insertAll(entities).count { it != -1L }
    }

    /**
     * 移动是目标合集加入与源合集移除的组合；没有可移动的视频时，本方法不写入任何合集。
     */
    suspend fun moveToCollection(
        sourceCollectionId: Long,
        targetCollectionId: Long,
        videoKeys: List<String>
    ): VideoCollectionRules.MoveResult {
        val requested = videoKeys.distinct()
        // The rules decide which keys move, working only on sets. The DAO is not touched until the
        // result is known.
        val result = VideoCollectionRules.moveToCollection(
            source = collectionVideoDao.getVideoKeys(sourceCollectionId).toSet(),
            target = collectionVideoDao.getVideoKeys(targetCollectionId).toSet(),
            requested = requested.toSet()
        )
        if (result.moved.isEmpty()) return result
        // The keys are added to the target before they are removed from the source.
        addToCollection(targetCollectionId, result.moved.toList())
        collectionVideoDao.removeFromCollection(sourceCollectionId, result.moved.toList())
        return result
    }

    suspend fun removeFromCollection(collectionId: Long, videoKeys: List<String>) {
        val distinctKeys = videoKeys.distinct()
        // An empty key list skips the DAO call entirely.
        if (distinctKeys.isNotEmpty()) {
            collectionVideoDao.removeFromCollection(collectionId, distinctKeys)
        }
    }

    suspend fun removeCollection(collectionId: Long) {
        // This method makes no call on the link DAO.
        collectionDao.delete(collectionId)
    }

    suspend fun removeDeletedVideos(videoKeys: List<String>) {
        val distinctKeys = videoKeys.distinct()
        if (distinctKeys.isNotEmpty()) {
            // The keys are unlinked from every collection, not from one.
            collectionVideoDao.removeVideoKeysFromAllCollections(distinctKeys)
        }
    }

    /**
     * Copies the entity fields one to one, including sortOrder.
     */
    private fun VideoCollectionEntity.toDomain() = VideoCollection(
        collectionId = collectionId,
        collectionName = collectionName,
        createdAt = createdAt,
        updatedAt = updatedAt,
        sortOrder = sortOrder
    )
}
