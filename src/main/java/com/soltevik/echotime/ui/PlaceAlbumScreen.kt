/*
 * Shows photos or videos grouped by place, picked by kind, and provides a dialog for setting a
 * country and city by hand. PlaceAlbumScreen takes the view model's place entries for the kind,
 * filters them by city through PlaceIndex.rows, and draws each row with PlaceAlbumRow, passing
 * taps to onOpen. Until places are enabled it shows an opt-in card. Once enabled it checks the
 * media-location permission and requests it through an activity-result launcher, whose callback
 * bumps a counter so the grant check runs again and then asks the view model to update places.
 * PlaceAdjustmentDialog keeps its own text state and reports it through onSave.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.soltevik.echotime.data.places.PlaceIndex
import com.soltevik.echotime.data.places.PlaceRow
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.components.EchoPlainListCard

@Composable
fun PlaceAlbumScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    kind: String,
    city: String?,
    onBack: () -> Unit,
    onOpen: (PlaceRow) -> Unit
) {
    val context = LocalContext.current
    // Runs again when kind, city or the enabled flag changes, and does nothing while places are
    // disabled; any kind other than "photo" refreshes videos.
    LaunchedEffect(kind, city, state.placesEnabled) {
        if (state.placesEnabled) if (kind == "photo") viewModel.refresh() else viewModel.refreshVideos()
    }
    // Bumped after each permission result so the grant check below is re-evaluated
    var permissionQuery by remember { mutableIntStateOf(0) }
    // The callback ignores whether access was granted: it bumps permissionQuery and calls
    // updatePlaces(true) either way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionQuery++
        viewModel.updatePlaces(true)
    }
    // Keyed on permissionQuery and placesProgress, so the check runs again after a permission
    // result and whenever the progress text changes. Below API 29 (Q) this permission does not
    // exist, so it counts as granted.
    val granted = remember(permissionQuery, state.placesProgress) {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    val entries = viewModel.placeEntries(kind)
    val rows = PlaceIndex.rows(entries, city)
    val mediaLabel = if (kind == "photo") "图片" else "视频"
    // The title is the city name of the first entry whose cityId matches city. When city is null
    // or no entry matches, the generic label is used.
    val cityName = city?.let { id -> entries.firstOrNull { it.cityId == id }?.cityName } ?: "地点"
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AccessibleTextButton("返回", "返回", onClick = onBack)
            Text(cityName, modifier = Modifier.weight(1f).padding(vertical = 10.dp), style = MaterialTheme.typography.titleLarge)
        }
        if (!state.placesEnabled) {
            EchoPlainListCard(Modifier.padding(16.dp)) {
                Text("按拍摄地点整理图片和视频", style = MaterialTheme.typography.titleMedium)
                Text("开启后，会将图片和视频记录的拍摄坐标发送至地点服务和高德，用于查询地点名称。不会上传图片、视频或备注。", Modifier.padding(vertical = 12.dp))
                // enablePlaces runs before the request. On versions before Q, granted is already
                // true, so no request is launched.
                AccessibleTextButton("开启地点相册", "开启地点相册", onClick = {
                    viewModel.enablePlaces()
                    if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) launcher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
                })
            }
        } else {
            if (!granted) EchoPlainListCard(Modifier.padding(16.dp)) {
                Text("允许读取图片地点后，才能自动整理图片。")
                AccessibleTextButton("允许读取图片地点", "允许读取图片地点", onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) launcher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION) })
                // Opens this app's details page in system settings so the permission can be
                // changed there.
                TextButton(onClick = { context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }) { Text("打开系统授权") }
            }
            state.placesProgress?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by id, so ids must be unique within rows. A row titled "全部" gets
                // the media label appended. The count text uses a photo or video unit depending on
                // kind, for example a count of 3 with kind "photo" gives "3张图片".
                items(rows, key = { it.id }) { row -> PlaceAlbumRow(if (row.title == "全部") "全部${mediaLabel}" else row.title, "${row.count}${if (kind == "photo") "张图片" else "个视频"}") { onOpen(row) } }
                // Added inside the list only when rows is empty, so the list area still takes the
                // remaining height.
                if (rows.isEmpty()) item { Text("暂无可整理的${mediaLabel}", modifier = Modifier.padding(16.dp)) }
            }
        }
    }
}

@Composable fun PlaceAlbumRow(name: String, count: String? = null, onClick: () -> Unit) {
    // The accessibility label joins name and count with a full-width comma, or is the name alone
    // when count is null. The inner Column clears its own semantics so the two texts are not
    // announced a second time.
    EchoInteractiveRow(listOfNotNull(name, count).joinToString("，"), false, emptyList(), onClick, null) {
        Column(Modifier.clearAndSetSemantics {}) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            if (count != null) Text(count)
        }
    }
}

/**
 * Save stays disabled until both fields are non-blank, and it sends them with false. The reset
 * button sends two empty strings with true. Text state starts empty each time the dialog enters
 * composition.
 */
@Composable fun PlaceAdjustmentDialog(onDismiss: () -> Unit, onSave: (String, String, Boolean) -> Unit) {
    var country by remember { mutableStateOf("") }
    var cityText by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(country, cityText, false) }, enabled = country.isNotBlank() && cityText.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("调整地点") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(country, { country = it }, label = { Text("国家或地区") }, singleLine = true)
            OutlinedTextField(cityText, { cityText = it }, label = { Text("城市") }, singleLine = true)
            Text("仅调整已选内容在地点相册中的归属。")
            TextButton(onClick = { onSave("", "", true) }) { Text("恢复自动结果") }
        } }
    )
}
