/*
 * Renders a home-screen widget that shows one row of shortcut buttons, with the number of buttons
 * set by the widget's width. provideGlance reads a JSON string from the widget state and decodes
 * it, first with the current schema, then the legacy one, and otherwise falls back to the
 * defaults. ShortcutRow then lays out one column per slot, attaching a click action from
 * getShortcutAction and an icon from ShortcutIcon. Agents with custom avatars on Android 12+
 * depend on ShortcutsImageWorker to store an image URI in the widget state under
 * getSpaceAgentImageKey. Until that URI exists, a spinner shows and the worker is enqueued, and
 * onDelete cancels that work.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalGlanceId
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.ImageProvider
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.cornerRadiusCompat
import com.jaldedex.mobile.ui.appWidgets.models.Shortcut
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema
import com.jaldedex.mobile.ui.appWidgets.theme.AppWidgetTheme
import kotlinx.serialization.json.Json

class ShortcutsAppWidget : GlanceAppWidget() {

  /**
   * Responsive mode has Glance compose the content for each listed size, so LocalSize.current is
   * expected to match one of these four DpSize values exactly; the when below compares against
   * them by equality.
   */
  override val sizeMode =
    SizeMode.Responsive(
      setOf(
        ROW_2x1,
        ROW_3x1,
        ROW_4x1,
        ROW_5x1,
      )
    )

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    provideContent {
      // When nothing has been stored under this key yet, the five built-in quick actions are
      // shown; stored data is decoded again on every composition.
      val data: String? = currentState(stringPreferencesKey("widgets-shortcuts-v1"))
      val shortcutsList =
        if (data == null) {
          DEFAULT_SHORTCUTS
        } else {
          migrateShortcutToShortcutsSchema(dataString = data)
        }

      AppWidgetTheme.AppWidgetBackground() {
        val size = LocalSize.current
        when (size) {
          // Only the first numColumns entries are used, so at the 3x1 size a five-entry list shows
          // its first three shortcuts.
          ROW_2x1 -> ShortcutRow(shortcutsList = shortcutsList, numColumns = 2)
          ROW_3x1 -> ShortcutRow(shortcutsList = shortcutsList, numColumns = 3)
          ROW_4x1 -> ShortcutRow(shortcutsList = shortcutsList, numColumns = 4)
          ROW_5x1 -> ShortcutRow(shortcutsList = shortcutsList, numColumns = 5)
          else -> {
            Log.e("WidgetShortcut", "Invalid size not matching the provided ones, ${LocalSize.current}")
            // Any unmatched size is logged and drawn as the 4x1 layout.
            ShortcutRow(shortcutsList = shortcutsList, numColumns = 4)
          }
        }
      }
    }
  }

  @Composable
  internal fun ShortcutRow(
    shortcutsList: List<ShortcutsSchema.Shortcut?>,
    numColumns: Int
  ) {
    Row(
      modifier = GlanceModifier.fillMaxSize().padding(8.dp),
    ) {
      // Each slot index past the end of the list reads as null through getOrNull, as does a null
      // entry. Such a slot draws an empty circle with no click action, and its label comes from
      // getShortcutName(null).
      for (i in 0 until numColumns) {
        // The first slot has no start padding and the last has no end padding, so the outer edges
        // rely only on the row's 8dp padding. Between two neighbours the gap is 4 + 4 = 8dp,
        // matching that outer padding.
        val startPadding = if (i == 0) 0 else 4
        val endPadding = if (i == (numColumns - 1)) 0 else 4
        val shortcut = shortcutsList.getOrNull(i)
        val clickable =
          if (shortcut == null) {
            GlanceModifier
          } else {
            GlanceModifier.clickable(getShortcutAction(shortcut = shortcut))
          }
        Column(
          verticalAlignment = Alignment.CenterVertically,
          horizontalAlignment = Alignment.CenterHorizontally,
          modifier = GlanceModifier.fillMaxSize().defaultWeight().padding(start = startPadding.dp,
            top = 4.dp, end = endPadding.dp, bottom = 4.dp).then(clickable),
        ) {
          Column(
            verticalAlignment = Alignment.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // The circle colour is resolved to an ARGB int from the current context at composition
            // time, because cornerRadiusCompat takes a raw colour rather than a theme colour
            // provider.
            Box(
              modifier = GlanceModifier.cornerRadiusCompat(CORNER_RADIUS,
                GlanceTheme.colors.primaryContainer.getColor(LocalContext.current).toArgb(), CIRCLE_WIDTH, CIRCLE_WIDTH),
              contentAlignment = Alignment.Center,
            ) {
              if (shortcut != null) {
                ShortcutIcon(shortcut)
              }
            }
          }
          Spacer(modifier = GlanceModifier.height(4.dp))
          // defaultWeight lets the label take the height left after the circle and spacer,
          // wrapping to at most two lines.
          Text(
            text = getShortcutName(shortcut = shortcut),
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
              color = GlanceTheme.colors.onSurface,
              fontSize = 10.sp,
              fontWeight = FontWeight.Medium,
              textAlign = TextAlign.Center,
            ),
            maxLines = 2,
          )
        }
      }
    }
  }

  @Composable
  fun ShortcutIcon(shortcut: ShortcutsSchema.Shortcut) {
    // A QuickActions id other than the five handled here draws nothing, which leaves the circle
    // empty, because this when has no else branch.
    when (shortcut) {
      is ShortcutsSchema.Shortcut.QuickActions ->
        when (shortcut.id) {
          "starred" ->
            Image(
              provider = ImageProvider(R.drawable.sidebar_starred),
              contentDescription = "Starred Projects",
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )

          "my-tasks" ->
            Image(
              provider = ImageProvider(R.drawable.sidebar_mytasks),
              contentDescription = "My Tasks",
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )

          "recent" ->
            Image(
              provider = ImageProvider(R.drawable.sidebar_recent),
              contentDescription = "Recent Projects",
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )

          "calendar" ->
            Image(
              provider = ImageProvider(R.drawable.sidebar_calendar),
              contentDescription = "Calendar",
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )

          "quick-add" ->
            Image(
              provider = ImageProvider(R.drawable.ic_quick_add),
              contentDescription = "Quick Add",
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )
        }

      is ShortcutsSchema.Shortcut.SpaceAgent -> {
        // Any avatar that is neither Emoji nor Custom, null included, shows the tinted default AI
        // icon.
        when (val avatar = shortcut.avatar) {
          is ShortcutsSchema.AgentAvatar.Emoji ->
            Text(avatar.emoji, style = TextStyle(fontSize = 17.sp))

          is ShortcutsSchema.AgentAvatar.Custom -> SpaceAgentAvatarCustom(
            agent = shortcut
          )

          else ->
            Image(
              provider = ImageProvider(R.drawable.dd_ai),
              contentDescription = shortcut.name,
              modifier = GlanceModifier.size(20.dp),
              colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
            )
        }
      }
    }
  }

  @Composable
  private fun SpaceAgentAvatarCustom(agent: ShortcutsSchema.Shortcut.SpaceAgent) {
    /**
     * On Android 12+ the custom image is loaded by ShortcutsImageWorker and shown once it is
     * stored in the widget state; older versions show the default AI icon.
     */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      Image(
        provider = ImageProvider(R.drawable.dd_ai),
        contentDescription = agent.name,
        modifier = GlanceModifier.size(20.dp),
        colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer)
      )
    } else {
      // For an agent id "abc" this reads the preference key "uri-spaceAgent-abc".
      val imageKey = getSpaceAgentImageKey(spaceAgentId = agent.id)
      val imageUri = currentState(imageKey)
      // Once a URI has been written under this key and the widget is updated, this branch
      // recomposes and draws the image over the whole circle.
      if (imageUri != null) {
        Image(
          provider = getImageProvider(imageUri),
          contentDescription = null,
          modifier = GlanceModifier.fillMaxSize(),
        )
      } else {
        // The spinner stays up until a URI is present in the state.
        CircularProgressIndicator()
        val glanceId = LocalGlanceId.current
        val context = LocalContext.current
        // SideEffect runs after the composition is applied, passing this widget's GlanceId and the
        // agent to ShortcutsImageWorker.enqueue; it runs again on each composition where the URI
        // is still missing.
        SideEffect { ShortcutsImageWorker.enqueue(context, agent, glanceId) }
      }
    }
  }

  private fun getImageProvider(imageUri: String): ImageProvider {
    return if (imageUri.startsWith("content://")) {
      ImageProvider(Uri.parse(imageUri))
    } else {
      // A file that cannot be decoded, for example when it is missing or unreadable, shows the
      // default AI icon.
      BitmapFactory.decodeFile(imageUri)?.let { ImageProvider(it) } ?: ImageProvider(R.drawable.dd_ai)
    }
  }

  /**
   * Both branches pass only the shortcut id. The callback class chosen decides whether that id is
   * handled as a built-in action or as an agent.
   */
  internal fun getShortcutAction(shortcut: ShortcutsSchema.Shortcut): Action {
    return when (shortcut) {
      is ShortcutsSchema.Shortcut.QuickActions ->
        actionRunCallback<BuiltInShortcutsActionCallback>(
          parameters =
            actionParametersOf(BuiltInShortcutsActionCallback.ShortcutKey to shortcut.id)
        )

      is ShortcutsSchema.Shortcut.SpaceAgent ->
        actionRunCallback<SpaceAgentsShortcutsActionCallback>(
          parameters =
            actionParametersOf(SpaceAgentsShortcutsActionCallback.ShortcutKey to shortcut.id)
        )
    }
  }

  /**
   * After the base cleanup, any image work queued for this widget id is cancelled.
   */
  override suspend fun onDelete(context: Context, id: GlanceId) {
    super.onDelete(context, id)
    ShortcutsImageWorker.cancel(context, id)
  }

  companion object {
    /**
     * All sizes are 48dp tall, and each extra column adds 64dp of width: 128, 192, 256 and 320dp
     * for two to five columns.
     */
    internal val ROW_2x1 = DpSize(128.dp, 48.dp)
    internal val ROW_3x1 = DpSize(192.dp, 48.dp)
    internal val ROW_4x1 = DpSize(256.dp, 48.dp)
    internal val ROW_5x1 = DpSize(320.dp, 48.dp)

    // Icon circle diameter, smaller below Android 12
    internal val CIRCLE_WIDTH = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 42 else 48
    /**
     * Half the diameter makes the box a circle, with radius 24 on Android 12+ (48 / 2) and 21
     * below it (42 / 2).
     */
    internal val CORNER_RADIUS = CIRCLE_WIDTH / 2
    val DEFAULT_SHORTCUTS =
      listOf(
        ShortcutsSchema.Shortcut.QuickActions("quick-add"),
        ShortcutsSchema.Shortcut.QuickActions("starred"),
        ShortcutsSchema.Shortcut.QuickActions("recent"),
        ShortcutsSchema.Shortcut.QuickActions("my-tasks"),
        ShortcutsSchema.Shortcut.QuickActions("calendar"),
      )

    /**
     * Any exception from the current-schema decode triggers a decode of the legacy Shortcut list.
     * Only legacy QuickActions keep their id, and every other entry becomes null, an empty slot.
     * For example, a legacy QuickActions("recent") followed by a legacy non-QuickActions entry
     * becomes [QuickActions("recent"), null]. If the legacy decode also throws, the failure is
     * logged and the defaults are returned.
     */
    fun migrateShortcutToShortcutsSchema(dataString: String): List<ShortcutsSchema.Shortcut?> {
      // Decode as a ShortcutsSchema
      try {
        return Json.decodeFromString<List<ShortcutsSchema.Shortcut?>>(dataString)
      } catch (e: Exception) {
        try {
          Log.d("ShortcutsWidget Schema Migration", "Attempting to migrate to ShortcutsSchema.Shortcuts")
          // fall back to the legacy Shortcut schema and convert to ShortcutsSchema
          val legacyShortcuts = Json.decodeFromString<List<Shortcut?>>(dataString)
          return legacyShortcuts.map { if (it is Shortcut.QuickActions) { ShortcutsSchema.Shortcut.QuickActions(it.id) } else { null } }
        } catch (e: Exception) {
          Log.e("ShortcutsWidget Schema Migration", "Fail to migrate to ShortcutsSchema")
          return DEFAULT_SHORTCUTS
        }
      }
    }

    /**
     * The key is built as "uri-" + "spaceAgent-" + id, the same key SpaceAgentAvatarCustom reads
     * from the widget state.
     */
    fun getSpaceAgentImageKey(spaceAgentId: String) =
      getImageKey("spaceAgent-$spaceAgentId")

    private fun getImageKey(image: String) = stringPreferencesKey("uri-$image")
  }
}
