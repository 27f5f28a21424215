/*
 * Holds composable lambdas that show fixed Chinese text labels for a share-packaging flow, plus a
 * centered status card. Most labels take a RowScope receiver, so they fit row-scoped slots such as
 * Material button content; the rest take no receiver and fit plain title or text slots. The
 * private status text is used only by checkStatusBox, which wraps it in a card.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.theme.EchoTimePalette

/**
 * The polite live region makes screen readers announce this text when it changes, without cutting
 * off speech already in progress.
 */
private val checkStatusContent: @Composable () -> Unit = {
  Text(
    text = "正在检查内测状态",
    modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
    color = EchoTimePalette.textPrimary,
    textAlign = TextAlign.Center
  )
}

public val packLabel: @Composable () -> Unit = {
  Text("打包分享")
}

public val cancelLabel1: @Composable RowScope.() -> Unit = {
  Text("取消")
}

public val startPackLabel: @Composable RowScope.() -> Unit = {
  Text("开始打包")
}

public val selectCompressLevelLabel: @Composable () -> Unit = {
  Text("选择压缩等级")
}

public val closeLabel: @Composable RowScope.() -> Unit = {
  Text("关闭")
}

public val packingLabel: @Composable () -> Unit = {
  Text("正在打包")
}

public val cancelPackLabel: @Composable RowScope.() -> Unit = {
  Text("取消打包")
}

public val confirmLabel1: @Composable RowScope.() -> Unit = {
  Text("确定")
}

/**
 * Has the same text as cancelLabel1 and cancelLabel3, but each one is a separate value.
 */
public val cancelLabel2: @Composable RowScope.() -> Unit = {
  Text("取消")
}

public val cancelLabel3: @Composable RowScope.() -> Unit = {
  Text("取消")
}

public val hintLabel: @Composable () -> Unit = {
  Text("提示")
}

public val confirmLabel2: @Composable RowScope.() -> Unit = {
  Text("确定")
}

/**
 * Fills the space it is given, pads it by 24 dp, and centers the card on both axes.
 */
public val checkStatusBox: @Composable () -> Unit = {
  Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
    EchoPlainListCard(content = checkStatusContent)
  }
}
