/*
 * Runs one item for the loop in run and reports back through the channel: the result of
 * recognizeItem, or its exception, is sent as a Result paired with the item index, while
 * cancellation still propagates. The preparation is cancelled once recognition ends.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiPreparedImage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun PhotoBatchController.runPhotoBatchItem(
    snapshot: JSONObject,
    index: Int,
    preparation: Deferred<Result<AiPreparedImage>>?,
    results: Channel<Pair<Int, Result<JSONObject>>>
) {
    val result = try {
        Result.success(recognizeItem(snapshot, index, preparation))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    } finally {
        // The pending image preparation is no longer needed once recognition has ended.
        preparation?.cancel()
    }
    results.send(index to result)
}
