package com.nornelio.nornelio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object NornelioDesktopShortcuts {
  fun pinReminder(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return runCatching {
      // runCatching is inline, so this return false leaves pinReminder directly rather than only
      // the lambda.
      if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
      val shortcut =
        ShortcutInfoCompat.Builder(context, "reminder")
          .setShortLabel("新增待办")
          .setLongLabel("新增待办")
          .setIcon(
            IconCompat.createWithResource(context, R.drawable.ic_shortcut_reminder)
          )
          .setIntent(
            Intent(Intent.ACTION_VIEW).apply {
              component = ComponentName(
                context,
                "com.nornelio.nornelio.LauncherShortcut",
              )
              putExtra("homeWidgetAction", "create_schedule")
            }
          )
          .build()
      // The result tells whether the pin request was sent to the launcher, not whether the user
      // accepted it. Any exception above also yields false.
      ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }.getOrDefault(false)
  }

  fun pinMetadata(
    context: Context,
    spaceId: String,
    title: String,
    iconBytes: ByteArray,
  ): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val trimmedSpaceId = spaceId.trim()
    if (trimmedSpaceId.isEmpty() || iconBytes.isEmpty()) return false
    return runCatching {
      if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
      val trimmedTitle = title.trim()
      val icon =
        if (trimmedTitle.isEmpty()) null
        else BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size)
      // The title is checked before decoding, so a blank title skips the bitmap work. Undecodable
      // bytes give a null icon and also return false.
      if (trimmedTitle.isEmpty() || icon == null) return false
      val shortcut =
        ShortcutInfoCompat.Builder(context, "metadata-$trimmedSpaceId")
          .setShortLabel(trimmedTitle)
          .setLongLabel(trimmedTitle)
          .setIcon(IconCompat.createWithBitmap(icon))
          .setIntent(
            Intent(Intent.ACTION_VIEW).apply {
              component = ComponentName(
                context,
                "com.nornelio.nornelio.LauncherShortcut",
              )
              putExtra("homeWidgetKind", "metadata:$trimmedSpaceId")
            }
          )
          .build()
      // The id is fixed per space, so updating first refreshes the label and icon of an already
      // pinned shortcut for that space.
      ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
      ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }.getOrDefault(false)
  }
}
