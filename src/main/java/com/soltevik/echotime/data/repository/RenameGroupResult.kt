/*
 * The outcomes of renaming an album or collection, one object per case, for exhaustive when
 * checks.
 */
package com.soltevik.echotime.data.repository

/**
 * 重命名相册或合集的结果
 */
sealed class RenameGroupResult {
    data object Renamed : RenameGroupResult()
    data object EmptyName : RenameGroupResult()
    data object DuplicateName : RenameGroupResult()
    /**
     * 要重命名的相册或合集已不存在
     */
    data object NotFound : RenameGroupResult()
}
