package com.jaldedex.mobile.reactModule

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.jaldedex.mobile.R

class ShortcutManager(val mContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(mContext) {

  override fun getName(): String {
    // The name JS uses to find this module in NativeModules.
    return "ShortcutManager"
  }

  @ReactMethod
  fun isRequestPinShortcutSupported(promise: Promise) {
    // Resolves with a plain boolean and never rejects, so JS can call it before offering the pin
    // actions.
    promise.resolve(ShortcutManagerCompat.isRequestPinShortcutSupported(mContext))
  }

  // project shortcut
  @ReactMethod
  fun pinProject(title: String, path: String) {
    // When pinning is unsupported the call returns without doing anything and without telling JS.
    if (ShortcutManagerCompat.isRequestPinShortcutSupported(mContext)) {

      // create shortcut
      val pinShortcutInfo = ShortcutInfoCompat.Builder(mContext, path)
        .setShortLabel(title)
        .setIcon(
          IconCompat.createWithResource(
            mContext,
            R.drawable.ic_shortcut_project
          )
        )
        .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
        .build()

      // handle success result
      val pinnedShortcutCallbackIntent =
        ShortcutManagerCompat.createShortcutResultIntent(mContext, pinShortcutInfo)
      // FLAG_IMMUTABLE stops the receiver of the PendingIntent from altering the wrapped result
      // intent. The launcher sends this intent only after the user accepts the pin request.
      val successCallback = PendingIntent.getBroadcast(
        /* context = */ mContext,
        /* requestCode = */ 0,
        /* intent = */ pinnedShortcutCallbackIntent,
        /* flags = */ PendingIntent.FLAG_IMMUTABLE
      )

      // request pin shortcut
      ShortcutManagerCompat.requestPinShortcut(
        mContext,
        pinShortcutInfo,
        successCallback.intentSender
      )
    }
  }

  // create an emoji icon
  private fun createBitmapFromEmoji(context: ReactApplicationContext, emoji: String): Bitmap {
    // Create a Paint object to draw the emoji
    val paint = Paint()
    // Text size is in pixels. The bitmap size is derived from the measured glyph bounds plus 16
    // px, which gives 8 px of padding on each side.
    paint.textSize = 48f
    paint.color = Color.BLACK
    // CENTER alignment makes the x passed to drawText the horizontal centre of the text, so
    // passing bitmap.width / 2 centres the emoji.
    paint.textAlign = Paint.Align.CENTER

    // Measure the size of the emoji
    val bounds = Rect()
    // The bounds are measured relative to the baseline, so bounds.top is negative for glyphs that
    // rise above it. The bitmap height and the baseline position below both depend on this.
    paint.getTextBounds(emoji, 0, emoji.length, bounds)

    // Create a Bitmap to draw the emoji on
    val bitmap =
      Bitmap.createBitmap(bounds.width() + 16, bounds.height() + 16, Bitmap.Config.ARGB_8888)
    // The baseline y is (bitmapHeight - boundsHeight) / 2 - bounds.top. For example, a 60 px
    // bitmap, 44 px bounds and top -36 give 8 + 36 = 44, so the glyph spans 8..52, leaving 8 px
    // above and below.
    val canvas = Canvas(bitmap)

    // Draw the emoji onto the Bitmap
    canvas.drawText(
      emoji,
      (bitmap.width / 2).toFloat(),
      ((bitmap.height - bounds.height()) / 2 - bounds.top).toFloat(),
      paint
    )

    return bitmap
  }

  // agent shortcut
  @ReactMethod
  fun pinAgent(title: String, emoji: String, path: String) {
    // Same pin flow as pinProject, except that the icon is a bitmap rendered from the emoji.
    if (ShortcutManagerCompat.isRequestPinShortcutSupported(mContext)) {

      // create shortcut
      val pinShortcutInfo = ShortcutInfoCompat.Builder(mContext, path)
        .setShortLabel(title)
        .setIcon(
          IconCompat.createWithBitmap(createBitmapFromEmoji(mContext, emoji))
        )
        .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
        .build()

      // handle success result
      val pinnedShortcutCallbackIntent =
        ShortcutManagerCompat.createShortcutResultIntent(mContext, pinShortcutInfo)
      val successCallback = PendingIntent.getBroadcast(
        /* context = */ mContext,
        /* requestCode = */ 0,
        /* intent = */ pinnedShortcutCallbackIntent,
        /* flags = */ PendingIntent.FLAG_IMMUTABLE
      )

      // request pin shortcut
      ShortcutManagerCompat.requestPinShortcut(
        mContext,
        pinShortcutInfo,
        successCallback.intentSender
      )
    }
  }

  /**
   * Runs on every construction of the module. addDynamicShortcuts updates existing shortcuts with
   * the same ids, so the fixed ids are refreshed rather than added twice.
   */
  init {
    // Each entry pairs a fixed id with a navigate deep link. The long label is shown where the
    // launcher has room, and quickadd uses the same text for both labels.
    val listShortcutInfo = listOf(
      ShortcutInfoCompat.Builder(/* context = */ mContext, /* id = */ "star")
        .setShortLabel("Starred")
        .setLongLabel("Show Starred screen")
        .setIcon(
          IconCompat.createWithResource(
            /* context = */ mContext,
            /* resId = */ R.drawable.ic_starred
          )
        )
        .setIntent(
          Intent(
            /* action = */ Intent.ACTION_VIEW,
            /* uri = */ Uri.parse("jaldedex://navigate/starred")
          )
        )
        .build(),
      ShortcutInfoCompat.Builder(/* context = */ mContext, /* id = */ "recent")
        .setShortLabel("Recent")
        .setLongLabel("Show Recent screen")
        .setIcon(
          IconCompat.createWithResource(
            /* context = */ mContext,
            /* resId = */ R.drawable.ic_recent
          )
        )
        .setIntent(
          Intent(
            /* action = */ Intent.ACTION_VIEW,
            /* uri = */ Uri.parse("jaldedex://navigate/recent")
          )
        )
        .build(),
      ShortcutInfoCompat.Builder(/* context = */ mContext, /* id = */ "tasks")
        .setShortLabel("My Tasks")
        .setLongLabel("Show My Tasks screen")
        .setIcon(
          IconCompat.createWithResource(
            /* context = */ mContext,
            /* resId = */ R.drawable.ic_tasks
          )
        )
        .setIntent(
          Intent(
            /* action = */ Intent.ACTION_VIEW,
            /* uri = */ Uri.parse("jaldedex://navigate/my-tasks")
          )
        )
        .build(),
      ShortcutInfoCompat.Builder(/* context = */ mContext, /* id = */ "quickadd")
        .setShortLabel("Quick Add")
        .setLongLabel("Quick Add")
        .setIcon(
          IconCompat.createWithResource(
            /* context = */ mContext,
            /* resId = */ R.drawable.ic_quick_add
          )
        )
        .setIntent(
          Intent(
            /* action = */ Intent.ACTION_VIEW,
            /* uri = */ Uri.parse("jaldedex://navigate/quick-add")
          )
        )
        .build()


    )

    // The boolean result of adding the shortcuts is ignored, so a rejected update goes unnoticed.
    ShortcutManagerCompat.addDynamicShortcuts(mContext, listShortcutInfo)
  }
}
