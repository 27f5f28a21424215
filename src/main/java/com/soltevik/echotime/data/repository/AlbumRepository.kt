/*
 * Turns album rows from AlbumDao into domain Album objects and keeps album–photo links in
 * AlbumPhotoDao, where each link is identified by a photo key string. Photo counts are worked out
 * in memory from the whole link table and then filtered by the keys the caller may see. Create and
 * rename trim the name and turn down empty or already-used names before any write, reporting the
 * outcome through sealed result types. A move asks AlbumRules which keys to move, then links them
 * to the target before unlinking them from the source.
 */
package com.soltevik.echotime.data.repository

import com.soltevik.echotime.data.database.AlbumDao
import com.soltevik.echotime.data.database.AlbumPhotoDao
import com.soltevik.echotime.data.entity.AlbumEntity
import com.soltevik.echotime.data.entity.AlbumPhotoEntity
import com.soltevik.echotime.domain.model.Album
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AlbumRules

/**
 * 相册仓库，屏蔽底层实体并返回领域模型
 */
class AlbumRepository(
    private val albumDao: AlbumDao,
    private val albumPhotoDao: AlbumPhotoDao
) {

    /**
     * 获取所有相册及其有权限的照片数量
     */
    suspend fun albumsWithCounts(accessiblePhotoKeys: Set<String>): List<AlbumWithCount> {
        // The link table is loaded once, so each album's count is a map lookup rather than a
        // query. An album with no links gets an empty set and a count of 0.
        val relations = relationMap()
        return albumDao.getAll().map { entity ->
            AlbumWithCount(
                album = entity.toDomain(),
                photoCount = relations[entity.albumId].orEmpty().count { it in accessiblePhotoKeys }
            )
        }
    }

    /**
     * 获取相册到照片的映射关系
     */
    suspend fun relationMap(): Map<Long, Set<String>> =
        albumPhotoDao.getAll()
            .groupBy { it.albumId }
            .mapValues { entry -> entry.value.map { it.photoKey }.toSet() }

    /**
     * 创建新相册
     */
    suspend fun createAlbum(inputName: String): CreateAlbumResult {
        val normalized = inputName.trim()
        if (normalized.isEmpty()) {
            return CreateAlbumResult.EmptyName
        }

        // The check uses the trimmed name, so input "  Trip " clashes with a stored "Trip".
        if (albumDao.countByName(normalized) > 0) {
            return CreateAlbumResult.DuplicateName
        }

        val now = System.currentTimeMillis()
        // The value returned by insert is used as the new album id.
        val newId = albumDao.insert(
            AlbumEntity(
                albumName = normalized,
                createdAt = now,
                updatedAt = now
            )
        )
        return CreateAlbumResult.Created(newId)
    }

    /**
     * 重命名相册；名称去掉首尾空白后保存，与其他相册重名时不改
     */
    suspend fun renameAlbum(albumId: Long, inputName: String): RenameGroupResult {
        val normalized = inputName.trim()
        if (normalized.isEmpty()) {
            return RenameGroupResult.EmptyName
        }
        val current = albumDao.get(albumId) ?: return RenameGroupResult.NotFound
        // The album's own name is no duplicate, so saving it unchanged succeeds.
        if (current.albumName != normalized && albumDao.countByName(normalized) > 0) {
            return RenameGroupResult.DuplicateName
        }
        // A result of 0 updated rows means the album was gone by the time of the update, even
        // though get found it.
        if (albumDao.rename(albumId, normalized, System.currentTimeMillis()) == 0) {
            return RenameGroupResult.NotFound
        }
        return RenameGroupResult.Renamed
    }

    /**
     * 添加照片到相册
     */
    suspend fun addToAlbum(albumId: Long, photoKeys: List<String>): Int {
        val now = System.currentTimeMillis()
        // Duplicates are dropped before inserting, and results equal to -1 are not counted. For
        // example, ["a","a","b"] becomes two rows; if the insert results are [5, -1], the method
        // returns 1.
        return albumPhotoDao.insertAll(
            photoKeys.distinct().map { AlbumPhotoEntity(albumId, it, now) }
        ).count { it != -1L }
    }

    /**
     * 移动照片到另一个相册
     */
    suspend fun moveToAlbum(sourceAlbumId: Long, targetAlbumId: Long, photoKeys: List<String>): AlbumRules.MoveResult {
        val deduplicated = photoKeys.distinct()
        val sourceKeys = albumPhotoDao.getPhotoKeys(sourceAlbumId).toSet()
        val targetKeys = albumPhotoDao.getPhotoKeys(targetAlbumId).toSet()
        val result = AlbumRules.moveToAlbum(sourceKeys, targetKeys, deduplicated.toSet())

        // With nothing to move, no writes happen and the result is returned unchanged.
        if (result.moved.isEmpty()) {
            return result
        }

        // The target links are written before the source links are removed, so a failure between
        // the two steps leaves the photos in both albums rather than in neither.
        addToAlbum(targetAlbumId, result.moved.toList())
        albumPhotoDao.removeFromAlbum(sourceAlbumId, result.moved.toList())
        return result
    }

    /**
     * 从相册中移除照片
     */
    suspend fun removeFromAlbum(albumId: Long, photoKeys: List<String>) {
        // An empty key list returns before the DAO call.
        albumPhotoDao.removeFromAlbum(albumId, photoKeys.distinct().takeIf { it.isNotEmpty() } ?: return)
    }

    /**
     * 删除相册
     */
    suspend fun removeAlbum(albumId: Long) {
        albumDao.delete(albumId)
    }

    /**
     * 删除已删除照片的关联
     */
    suspend fun removeDeletedPhotos(photoKeys: List<String>) {
        // The keys are unlinked from every album. An empty list skips the call.
        albumPhotoDao.removePhotoKeysFromAllAlbums(photoKeys.distinct().takeIf { it.isNotEmpty() } ?: return)
    }

    /**
     * 将实体转换为领域模型
     */
    private fun AlbumEntity.toDomain(): Album = Album(
        albumId = albumId,
        albumName = albumName,
        createdAt = createdAt,
        updatedAt = updatedAt,
        sortOrder = sortOrder
    )
}
