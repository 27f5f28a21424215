package com.soltevik.echotime.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/**
 * The back arrow of a back button (BackArrowButtonIcon): a stem with its head to the left, drawn
 * in the given colour. It carries no semantics of its own; the button speaks for it.
 */
@Composable
internal fun BackArrowGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(20.dp)) {
        val stroke = size.width / 10f
        val tip = Offset(size.width * 0.15f, size.height / 2f)
        drawLine(color, Offset(size.width * 0.85f, size.height / 2f), tip, stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(size.width * 0.5f, size.height * 0.15f), stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(size.width * 0.5f, size.height * 0.85f), stroke, StrokeCap.Round)
    }
}
