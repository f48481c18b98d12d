/*
 * Robolectric tests of the widget repositories against the stub API server that TestHost.login
 * starts before each test and tearDown stops. Each test first fetches while the server answers,
 * then takes the server away or swaps it for one that answers 200 with a GraphQL error body. The
 * repositories must then return the earlier result for the same key rather than fail. The
 * memberships tests check that a repo with no session gets an empty list, and that one with a
 * session but no server throws. The last test traces buildWorkspaceTrees through ordering, nesting
 * and orphan removal.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import android.app.Application
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.all
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.util.GraphQLSchema.Membership
import com.jaldedex.mobile.util.GraphQLSchema.Space
import com.jaldedex.stubapi.ApiServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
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
        // This first fetch runs while the stub server is up, so its result is what the later calls
        // must reproduce.
        val fetched = repo.getTasks(emptySet())
        assertTrue(fetched.all().isNotEmpty())
        // With the server gone, any result equal to fetched can only come from the cache.
        server.stop()

        // No set and the My Tasks id share one cache entry.
        assertEquals(fetched, repo.getTasks(emptySet()))
        assertEquals(fetched, repo.getTasks(setOf("my_tasks")))
        // No fetch ever ran for sp-eng, so there is nothing cached to fall back to and the
        // Unavailable state comes out.
        assertEquals(TasksSchema.TasksState.Unavailable("Unable to fetch tasks"), repo.getTasks(setOf("sp-eng")))
    }

    /** Status 200 with a body that is not the asked-for data: a GraphQL error payload. */
    @Test
    fun aBodyThatDoesNotDecodeFallsBackToTheCache() = runBlocking {
        // Fetching tasks and this space's projects while the stub server is up leaves both in the
        // cache.
        val mobile = WorkspaceSchema.Space("sp-mobile", null, "Mobile", null)
        val tasks = TasksSummaryRepo(context).getTasks(emptySet())
        val projects = WorkspaceProjectsRepo(context).getWorkspaceProjects(mobile)
        // Port 0 lets the system pick a free port, and every path answers status 200 with the same
        // error body.
        val errors = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"errors":[{"message":"Internal server error"}]}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${errors.address.port}"
        // Pointing the API setting and a session cookie at the error server makes the repos call
        // it as a logged-in client would.
        TestHost.setApiSetting(context, url)
        CookieManager.getInstance().setCookie(url, "session=test")
        // These are new repo instances, so the cached value they return outlives the instance that
        // stored it.
        assertEquals(tasks, TasksSummaryRepo(context).getTasks(emptySet()))
        assertEquals(projects, WorkspaceProjectsRepo(context).getWorkspaceProjects(mobile))
        errors.stop(0)
    }

    @Test
    fun membershipsNeedASessionAndAWorkingServer() {
        // This repo is built while the login cookie is still set. Below, it throws instead of
        // returning an empty list, so it holds the session it was built with.
        val loggedIn = MyMembershipsRepo(context)
        CookieManager.getInstance().removeAllCookies(null)
        // A repo built with no cookie returns an empty list and makes no request that could fail.
        assertEquals(emptyList<Membership>(), MyMembershipsRepo(context).getMemberships())
        server.stop()
        assertThrows(Exception::class.java) { loggedIn.getMemberships() }
    }

    @Test
    fun treesNestChildrenByOrderAndDropOrphans() {
        // Builds a Space whose parent_membership, when parent is given, points at a Space with
        // that id.
        fun space(id: String, parent: String? = null) =
            Space(id = id, parent_membership = parent?.let { Membership(space = Space(id = it)) })
        // Trace: a (null order, counted as 0) and b (2) are top level, giving a then b. Under a,
        // the children are a0 (null, so 0), a1 (1) and a2 (2). The orphan's parent, gone, is not
        // in the list, so it appears nowhere.
        val trees = MyMembershipsRepo(context).buildWorkspaceTrees(listOf(
            Membership(order = 2, space = space("b")),
            Membership(order = 2, space = space("a2", "a")),
            Membership(order = 5, space = space("orphan", "gone")),
            Membership(order = null, space = space("a")),
            Membership(order = 1, space = space("a1", "a")),
            // A child with no order counts as 0, as a top-level one does.
            Membership(order = null, space = space("a0", "a")),
        ))
        assertEquals(listOf("a" to listOf("a0", "a1", "a2"), "b" to emptyList<String>()), trees.map { tree -> tree.id to tree.children.map { it.id } })
    }
}
