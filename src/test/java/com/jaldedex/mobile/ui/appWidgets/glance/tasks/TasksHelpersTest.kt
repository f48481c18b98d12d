/*
 * Unit tests for TasksHelpers cover three things: how dated and undated tasks are grouped into
 * month sections for each category, how due dates are judged overdue and formatted in the device's
 * time zone, and how a task's completed flag is changed together with its section's count. The
 * default time zone is pinned to UTC before each test and restored afterwards, which makes the
 * month grouping and the display strings fixed. The small builders task, section and sections turn
 * the schema objects into compact string lists so that the ordering can be compared in one
 * assertion.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksHelpers.Companion.ListType
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksCategory
import com.jaldedex.mobile.util.GraphQLSchema.DisplayStateJSON
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksHelpersTest {
    /**
     * The zone is captured at construction, before setUp replaces it, so that tearDown can restore
     * it.
     */
    private val deviceZone = TimeZone.getDefault()

    /**
     * Display and grouping use the device zone, so UTC fixes it; for example, 23:00 in Tokyo
     * becomes 02:00 PM.
     */
    @Before
    fun setUp() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun tearDown() = TimeZone.setDefault(deviceZone)

    /**
     * When endDate is given it becomes a DisplayStateJSON with an optional zone; without it the
     * task has no display state and counts as undated.
     */
    private fun task(nodeId: String, endDate: String? = null, zone: String? = null, documentId: String = "doc") =
        TasksSchema.Task(nodeId, documentId, nodeId, false, displayState = endDate?.let { DisplayStateJSON(endDate = it, endTimezone = zone) })

    /**
     * totalCount is set to the number of tasks passed in.
     */
    private fun section(vararg tasks: TasksSchema.Task) = TasksSchema.TasksSection(tasks.size, tasks.toList())

    /**
     * Headers are prefixed with # and tasks are shown by nodeId, so a single list captures both
     * the grouping and the order.
     */
    private fun sections(tasks: TasksSchema.Tasks, category: TasksCategory) =
        TasksHelpers.sortTasksToSectionList(tasks, category).map {
            when (it) {
                is ListType.SectionHeader -> "#" + it.title
                is ListType.Task -> it.task.nodeId
            }
        }

    @Test
    fun sectionsByMonthFollowTheCategory() {
        val tasks = TasksSchema.Tasks(
            pastDue = section(task("apr1", "2024-04-01"), task("mar30", "2024-03-30"), task("unparsed", "30/03/2024")),
            today = section(task("apr2", "2024-04-02T10:00:00")),
            // Midnight of 1 June at UTC+14 is still 31 May on the device.
            upcoming = section(task("jun1", "2024-06-01", "Pacific/Kiritimati"), task("apr20", "2024-04-20")),
            noDate = section(task("idea")),
        )
        // Months come out in ascending order regardless of section, and the task dated 30/03/2024
        // appears nowhere because it is not in ISO form.
        val dated = listOf("#2024-03", "mar30", "#2024-04", "apr1", "apr2", "apr20", "#2024-05", "jun1")
        assertEquals(dated + listOf("#no-date", "idea"), sections(tasks, TasksCategory.All()))
        // Scheduled keeps every dated section but leaves out the no-date group.
        assertEquals(dated, sections(tasks, TasksCategory.Scheduled()))
        // Today keeps only the past-due and today sections, so April 20 and June 1 drop out.
        assertEquals(listOf("#2024-03", "mar30", "#2024-04", "apr1", "apr2"), sections(tasks, TasksCategory.Today()))
        assertEquals(listOf("#no-date", "idea"), sections(tasks, TasksCategory.General()))
        // An empty no-date section produces no header at all.
        assertEquals(emptyList<String>(), sections(tasks.copy(noDate = section()), TasksCategory.General()))

        // Headers in the current year show the month alone, while other years add the year.
        val year = LocalDate.now().year
        assertEquals("General Tasks", TasksHelpers.getSectionHeaderText("no-date"))
        assertEquals("May", TasksHelpers.getSectionHeaderText("$year-05"))
        assertEquals("May 2020", TasksHelpers.getSectionHeaderText("2020-05"))
    }

    @Test
    fun datesAreOverdueAndShownInTheDeviceZone() {
        val today = LocalDate.now()
        // A date-only value is overdue from the following day onwards.
        assertTrue(TasksHelpers.isTaskDateOverdue(today.minusDays(1).toString(), null, null))
        assertFalse(TasksHelpers.isTaskDateOverdue(today.plusDays(1).toString(), null, null))
        // An undated task is due for its whole day, so today is not overdue yet.
        assertFalse(TasksHelpers.isTaskDateOverdue(today.toString(), null, null))
        // The test uses the current wall-clock time in Tokyo, so one hour later is not yet overdue
        // and one hour earlier is.
        val inTokyo = LocalDateTime.now(ZoneId.of("Asia/Tokyo"))
        // The formatted time is split into separate date and time strings, the form that
        // isTaskDateOverdue takes.
        fun overdue(at: LocalDateTime) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(at).split(" ")
            .let { (date, time) -> TasksHelpers.isTaskDateOverdue(date, time, "Asia/Tokyo") }
        assertFalse(overdue(inTokyo.plusHours(1)))
        assertTrue(overdue(inTokyo.minusHours(1)))

        // 23:00 in Tokyo at UTC+9 is 14:00 UTC, shown in the device zone as 02:00 PM on the same
        // day.
        assertEquals("01 Jan 2024, 02:00 PM", TasksHelpers.convertDateTimeTimezoneToDisplayString("2024-01-01", "23:00:00", "Asia/Tokyo"))
        // Without a time the string is the date alone.
        assertEquals("01 Jan 2024", TasksHelpers.convertDateTimeTimezoneToDisplayString("2024-01-01", null, null))
    }

    @Test
    fun statusUpdatesChangeOnlyTheMatchingTaskAndItsCount() {
        // Two tasks share node n-1; only the one in document doc matches, so the copy in other is
        // left alone.
        val open = section(task("n-1"), task("n-1", documentId = "other"), task("n-2"))
        val done = TasksHelpers.findAndUpdateTaskStatus(open, "n-1", "doc", true)
        // Completing one task lowers the count from 3 to 2.
        assertEquals(2, done.totalCount)
        assertEquals(listOf(true, false, false), done.tasks.map { it.completed })
        val reopened = TasksHelpers.findAndUpdateTaskStatus(done, "n-1", "doc", false)
        // Reopening it raises the count back to 3, so the section equals the original.
        assertEquals(open, reopened)
        val empty = TasksSchema.TasksSection(4, emptyList())
        // With no matching task, the same instance comes back, and its count of 4 is left as it
        // is.
        assertSame(empty, TasksHelpers.findAndUpdateTaskStatus(empty, "n-1", "doc", true))
    }
}
