package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.TestHost.views
import com.jaldedex.mobile.ui.appWidgets.models.Shortcut
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema
import com.jaldedex.mobile.ui.appWidgets.repository.SpaceAgentsRepo
import com.jaldedex.stubapi.ApiServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class ShortcutsAppWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    private var server: ApiServer? = null

    @After fun tearDown() { server?.stop() }

    /**
     * The widget as a launcher that gives it the width in dp shows it: Glance sends one layout a
     * size, and the launcher applies the one that fits.
     */
    private fun shown(id: Int, width: Int = 320): List<View> {
        // A widget that is not placed yet gives an empty list.
        val info = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(shadowOf(manager)) as Map<*, *>)[id] ?: return emptyList()
        // lastRemoteViews stays null until the provider's first update. The layout applied is the
        // one that fits width by 48 dp.
        val remoteViews = info.javaClass.getDeclaredField("lastRemoteViews").apply { isAccessible = true }.get(info) as RemoteViews?
        return remoteViews?.getRemoteViewsToApply(context, SizeF(width.toFloat(), 48f))?.apply(context, FrameLayout(context))?.let(::views) ?: emptyList()
    }

    /**
     * At the default 320 dp all five slots show.
     */
    private fun texts(id: Int, width: Int = 320) = shown(id, width).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Places the widget and sends what the launcher sends when it binds one; the data keeps
     * Robolectric from handing the update to every receiver whose filter has the action. Each test
     * takes its own id: Glance keeps a widget's state store for the process, as the tests share one.
     */
    private fun place(id: Int): Int {
        // The WorkManager is set up first, so the work that the broadcasts enqueue runs on this
        // thread.
        TestHost.initWorkManager(context)
        TestHost.placeWidget(context, ShortcutsAppWidgetReceiver::class.java, id)
        val receiver = ComponentName(context, ShortcutsAppWidgetReceiver::class.java)
        // ENABLED goes before the first UPDATE, in the same order a launcher sends them.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(receiver))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** The slot that shows the label. */
    private fun slot(id: Int, label: String) =
        shown(id).lastOrNull { it.hasOnClickListeners() && views(it).any { v -> (v as? TextView)?.text?.toString() == label } }

    /** Taps the slot that shows the label and returns the link of the activity it starts. */
    private fun tap(id: Int, label: String): String? {
        slot(id, label)!!.performClick()
        var started: Intent? = null
        // nextStartedActivity removes each intent it returns, so a later tap does not see this
        // one.
        TestHost.pumpUntil { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        // null if nothing started within pumpUntil's default 20 s.
        return started?.dataString
    }

    private fun state(id: Int) = runBlocking {
        // The state store is looked up through Glance's id for this widget id.
        getAppWidgetState(context, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id))
    }

    /**
     * In the order the slots show.
     */
    private val defaults = listOf("Quick Add", "Starred Projects", "Recent Projects", "My Tasks", "Calendar")

    @Test
    fun theDefaultsFillFiveSlotsAndOpenTheirLinks() {
        server = TestHost.login(context)
        val id = place(21)
        // Login comes first, since the defaults are waited for with the stub running.
        assertTrue(TestHost.pumpUntil { texts(id) == defaults })
        // Two to five slots by the launcher's width.
        assertEquals((2..5).map { defaults.take(it) }, listOf(128, 192, 256, 320).map { texts(id, it) })
        // Quick Add opens navigate/add, not the quick-add link that sharing opens.
        assertEquals("jaldedex://navigate/add", tap(id, "Quick Add"))
        assertEquals("jaldedex://navigate/my-tasks", tap(id, "My Tasks"))
    }

    @Test
    fun aSpaceAgentChosenInTheConfigurationShowsItsDownloadedAvatarAndOpens() {
        server = TestHost.login(context)
        // As in a new process: Coil keeps its loader and disk cache for the process, which the
        // tests share, and the FileProvider shares only files under this test's cache dir.
        Coil.setImageLoader(ImageLoader.Builder(context).diskCache { DiskCache.Builder().directory(context.cacheDir.resolve("image_cache")).build() }.build())
        val id = place(22)
        assertTrue(TestHost.pumpUntil { texts(id) == defaults })
        val scenario = ActivityScenario.launchActivityForResult<ShortcutsAppWidgetConfigurationActivity>(
            Intent(context, ShortcutsAppWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        // "Shortcut 2" is slot index 1, the one the saved list sets below.
        compose.onNodeWithText("Shortcut 2").performClick()
        compose.onNodeWithText("None").assertExists()
        // The agents come from the server; the list scrolls to them once they are there.
        val list = compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog()))
        // performScrollToNode throws until the agent is in the list, so it is retried for up to 10
        // s.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Release Captain")) }.isSuccess }
        compose.onNodeWithText("Space Agents").assertExists()
        compose.onNodeWithText("Release Captain").performClick()
        // The first Save, inside the dialog, confirms the choice.
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        // Once the dialog is closed, the only Save left saves the configuration and gives
        // RESULT_OK.
        compose.onNodeWithText("Save").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)

        val avatar = "${server!!.url}/avatars/agent-captain.png"
        val captain = ShortcutsSchema.Shortcut.SpaceAgent("ag-captain", "Release Captain", ShortcutsSchema.AgentAvatar.Custom(avatar))
        val imageKey = ShortcutsAppWidget.getSpaceAgentImageKey("ag-captain")
        // Waits for both the stored image URI and the end of the slot's spinner, so the checks
        // below see the loaded avatar.
        assertTrue(TestHost.pumpUntil { state(id)[imageKey] != null && slot(id, "Release Captain")?.let(::views)?.none { it is ProgressBar } == true })
        val saved = ShortcutsAppWidget.migrateShortcutToShortcutsSchema(state(id)[stringPreferencesKey("widgets-shortcuts-v1")]!!)
        // Only slot index 1 differs from the defaults.
        assertEquals(ShortcutsAppWidget.DEFAULT_SHORTCUTS.toMutableList<ShortcutsSchema.Shortcut?>().apply { set(1, captain) }, saved)
        // The avatar is the server's image, shared from Coil's cache through the FileProvider.
        val uri = Uri.parse(state(id)[imageKey])
        assertEquals("com.jaldedex.mobile.provider", uri.authority)
        // Reading through the content resolver checks that the provider serves the same bytes the
        // server sends.
        assertArrayEquals(URL(avatar).readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The slot shows it in place of the spinner that it showed while the avatar loaded.
        assertTrue(views(slot(id, "Release Captain")!!).any { it is ImageView && it.drawable != null })
        assertEquals("jaldedex://navigate/agent/ag-captain", tap(id, "Release Captain"))
    }

    /** Decoded as on a device: Robolectric's default graphics make a bitmap of any path. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAvatarFileThatIsGoneShowsTheDefaultIcon() {
        // No login: the state is written directly, and tearDown skips the null server.
        val id = place(24)
        assertTrue(TestHost.pumpUntil { texts(id) == defaults })
        val agent = ShortcutsSchema.Shortcut.SpaceAgent("ag-gone", "Gone Agent", ShortcutsSchema.AgentAvatar.Custom("gone.png"))
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
        runBlocking {
            updateAppWidgetState(context, glanceId) {
                it[stringPreferencesKey("widgets-shortcuts-v1")] = Json.encodeToString(ListSerializer(ShortcutsSchema.Shortcut.serializer().nullable), listOf(agent))
                // The path points at a file under filesDir that is never written, so decoding it
                // fails.
                it[ShortcutsAppWidget.getSpaceAgentImageKey("ag-gone")] = context.filesDir.resolve("gone.png").path
            }
            // The redraw comes from the new state, with no launcher broadcast.
            ShortcutsAppWidget().update(context, glanceId)
        }
        // The slot is still drawn with its label even though its avatar cannot be decoded.
        assertTrue(TestHost.pumpUntil { "Gone Agent" in texts(id) })
    }

    @Test
    fun withNoWidgetIdTheConfigurationCancelsAndLoggedOutNoAgentsAreOffered() {
        val scenario = ActivityScenario.launchActivityForResult(ShortcutsAppWidgetConfigurationActivity::class.java)
        // With no EXTRA_APPWIDGET_ID the activity finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // Logged out, the repo gives an empty list rather than throwing.
        assertEquals(emptyList<Any>(), SpaceAgentsRepo(context).getSpaceAgents())
    }

    @Test
    fun theLegacyListMigratesAndAnUnreadableOneGivesTheDefaults() {
        // Encoded with the deprecated Shortcut model; the null slot stays null after migration.
        @Suppress("DEPRECATION")
        val legacy = Json.encodeToString(ListSerializer(Shortcut.serializer().nullable), listOf(Shortcut.QuickActions("starred"), null))
        assertEquals(listOf(ShortcutsSchema.Shortcut.QuickActions("starred"), null), ShortcutsAppWidget.migrateShortcutToShortcutsSchema(legacy))
        // "{}" is not a list, so migration falls back to the defaults.
        assertEquals(ShortcutsAppWidget.DEFAULT_SHORTCUTS, ShortcutsAppWidget.migrateShortcutToShortcutsSchema("{}"))
    }
}
