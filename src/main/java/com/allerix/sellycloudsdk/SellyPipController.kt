package com.allerix.sellycloudsdk

import android.app.Activity
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import android.view.View

import androidx.annotation.RequiresApi

/**
 * 画中画控制器，负责统一构建 [android.app.PictureInPictureParams] 并进入 PiP 模式。
 */
class SellyPipController(private val activity: Activity) {

    /**
     * 进入 PiP；在系统版本低于 Android 8.0 时返回 `false`。
     *
     * @param renderView 当前播放视图，用于计算比例和 source bounds。
     * @param actions    PiP 展开时的动作按钮。
     * @return 是否成功触发 PiP。
     */
    fun enterPictureInPictureMode(
        renderView: View?,
        actions: List<SellyPipAction> = emptyList()
    ): Boolean {
        // PictureInPictureParams needs API 26, so older devices return false without trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val params = buildParams(renderView, actions)
        return activity.enterPictureInPictureMode(params)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildParams(
        renderView: View?,
        actions: List<SellyPipAction>
    ): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(resolveAspectRatio(renderView))

        // The source hint is set only when the view has a size and some part of it is visible on
        // screen.
        resolveSourceRect(renderView)?.let { builder.setSourceRectHint(it) }

        if (actions.isNotEmpty()) {
            val remoteActions = actions.map { action ->
                RemoteAction(
                    Icon.createWithResource(activity, action.iconRes),
                    action.title,
                    action.title,
                    action.intent
                )
            }
            builder.setActions(remoteActions)
        }

        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun resolveAspectRatio(renderView: View?): Rational {
        // A null view, or one not yet laid out, has zero size and takes the 16:9 fallback.
        val width = renderView?.width ?: 0
        val height = renderView?.height ?: 0
        return if (width > 0 && height > 0) {
            // For example, a 1280x720 view gives a 16:9 ratio. The system takes ratios from 100:239
            // to 239:100 only, so a wider or taller view is held to the nearest of them.
            Rational(width, height).coerceIn(Rational(100, 239), Rational(239, 100))
        } else {
            // 回退到 16:9，保证至少提供一个比例提示
            Rational(16, 9)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun resolveSourceRect(renderView: View?): android.graphics.Rect? {
        val view = renderView ?: return null
        if (view.width <= 0 || view.height <= 0) return null
        val rect = android.graphics.Rect()
        // getGlobalVisibleRect returns false when no part of the view is visible.
        return if (view.getGlobalVisibleRect(rect)) rect else null
    }
}
