package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable text lambdas for the button labels, dialog titles and hint texts of the
// EchoTimeApp dialogs.
internal object ComposableSingletonsEchoTimeAppKt5 {
    // Source text 取消 at 8012.
    val cancelButton8012: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Source text 取消 at 8109.
    val cancelButton8109: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Source text 保存 at 8114.
    val saveButton8114: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u5b58")
    }

    // Source text 提示 at 8525.
    val promptTitle8525: @Composable () -> Unit = {
        Text("\u63d0\u793a")
    }

    // Source text 确定 at 8533.
    val confirmButton8533: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    // Source text confirm add to multiple albums at 8543.
    val confirmAddMultiAlbumsText8543: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u6dfb\u52a0\u5230\u591a\u4e2a\u56fe\u96c6\u5417\uff1f")
    }

    // Source text 取消 at 8549.
    val cancelButton8549: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Source text 继续添加 at 8557.
    val continueAddButton8557: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u6dfb\u52a0")
    }

    // Source text 提示 at 8761.
    val promptTitle8761: @Composable () -> Unit = {
        Text("\u63d0\u793a")
    }

    // Source text 确定 at 8769.
    val confirmButton8769: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    // Source text confirm add to multiple movies at 8779.
    val confirmAddMultiMoviesText8779: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u6dfb\u52a0\u5230\u591a\u4e2a\u5f71\u96c6\u5417\uff1f")
    }

    // Source text 取消 at 8785.
    val cancelButton8785: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Source text 继续添加 at 8793.
    val continueAddButton8793: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u6dfb\u52a0")
    }

    // Source text quick note popup after taking a photo at 8892.
    val quickNoteHintText: @Composable () -> Unit = {
        Text("\u62cd\u7167\u540e\u81ea\u52a8\u5feb\u6377\u5907\u6ce8\u5f39\u7a97")
    }

    // Source text description at 8893.
    val quickNoteDescriptionText: @Composable () -> Unit = {
        Text("\u6b64\u529f\u80fd\u5c06\u5728\u540e\u7eed\u7248\u672c\u4e2d\u7528\u4e8e\u68c0\u6d4b\u65b0\u62cd\u6444\u6216\u65b0\u4fdd\u5b58\u7684\u56fe\u7247\uff0c\u5e76\u63d0\u4f9b\u5feb\u901f\u5907\u6ce8\u5165\u53e3\u3002\n\u5f53\u524d\u7248\u672c\u4e0d\u4f1a\u5728\u540e\u53f0\u76d1\u542c\uff0c\u4e5f\u4e0d\u4f1a\u5f39\u51fa\u60ac\u6d6e\u7a97\u3002")
    }

    // Source text 知道了 at 8895.
    val knownButton: @Composable RowScope.() -> Unit = {
        Text("\u77e5\u9053\u4e86")
    }

    // Source text 选择分享方式 at 9696.
    val chooseShareTitle: @Composable () -> Unit = {
        Text("\u9009\u62e9\u5206\u4eab\u65b9\u5f0f")
    }

    // Source text 取消 at 9713.
    val shareCancelButton: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
