package com.jaldedex.mobile.ui.appWidgets.repository

import android.app.Application
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.all
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.util.GraphQLSchema.Membership
import com.jaldedex.mobile.util.GraphQLSchema.Space
import com.jaldedex.stubapi.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksReposTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestHost.login(context)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun tasksFallBackToTheCacheOfTheSameSpaces() {
        val repo = TasksSummaryRepo(context)
        val fetched = repo.getTasks(emptySet())
        assertTrue(fetched.all().isNotEmpty())
        server.stop()

        // No set and the My Tasks id share one cache entry.
        assertEquals(fetched, repo.getTasks(emptySet()))
        assertEquals(fetched, repo.getTasks(setOf("my_tasks")))
        assertEquals(TasksSchema.TasksState.Unavailable("Unable to fetch tasks"), repo.getTasks(setOf("sp-eng")))
    }

    @Test
    fun membershipsNeedASessionAndAWorkingServer() {
        val loggedIn = MyMembershipsRepo(context)
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(emptyList<Membership>(), MyMembershipsRepo(context).getMemberships())
        server.stop()
        assertThrows(Exception::class.java) { loggedIn.getMemberships() }
    }

    @Test
    fun treesNestChildrenByOrderAndDropOrphans() {
        fun space(id: String, parent: String? = null) =
            Space(id = id, parent_membership = parent?.let { Membership(space = Space(id = it)) })
        val trees = MyMembershipsRepo(context).buildWorkspaceTrees(listOf(
            Membership(order = 2, space = space("b")),
            Membership(order = 2, space = space("a2", "a")),
            Membership(order = 5, space = space("orphan", "gone")),
            Membership(order = null, space = space("a")),
            Membership(order = 1, space = space("a1", "a")),
        ))
        assertEquals(listOf("a" to listOf("a1", "a2"), "b" to emptyList<String>()), trees.map { tree -> tree.id to tree.children.map { it.id } })
    }
}
