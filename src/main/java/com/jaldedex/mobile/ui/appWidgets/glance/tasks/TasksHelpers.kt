/*
 * Turns the widget's task data into a flat list of section headers and task rows, and formats and
 * checks task due dates. sortTasksToSectionList picks task groups by category and keys each dated
 * task by the "yyyy-MM" month of its end date through parseDateStringToZoneDateTime. It puts the
 * "no-date" group last, and getSectionHeaderText turns those keys into titles. The overdue check
 * and the display string share convertDateTimeTimezoneToZonedDateTime, which reads "yyyy-MM-dd"
 * plus an optional "HH:mm:ss" time in an optional zone id. findAndUpdateTaskStatus returns a new
 * section with one task's completion flag and the section count changed.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.util.Log
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds only companion functions and has no instance members of its own.
 */
abstract class TasksHelpers{
    companion object{
        fun sortTasksToSectionList(
            tasks: TasksSchema.Tasks,
            category: TasksSchema.TasksCategory
        ): List<ListType> {
            val tasksList = mutableListOf<TasksSchema.Task>()
            // Keys are "yyyy-MM" month strings or "no-date", and each list keeps tasks in the
            // order they were added.
            val sectionMap = mutableMapOf<String, List<TasksSchema.Task>>()

                when (category) {
                    is TasksSchema.TasksCategory.All -> {
                        tasksList.addAll(tasks.pastDue.tasks)
                        tasksList.addAll(tasks.today.tasks)
                        tasksList.addAll(tasks.upcoming.tasks)
                        // Undated tasks go in directly and never pass through date parsing.
                        sectionMap["no-date"] = tasks.noDate.tasks
                    }

                    is TasksSchema.TasksCategory.Today -> {
                        tasksList.addAll(tasks.pastDue.tasks)
                        tasksList.addAll(tasks.today.tasks)
                    }

                    is TasksSchema.TasksCategory.Scheduled -> {
                        tasksList.addAll(tasks.pastDue.tasks)
                        tasksList.addAll(tasks.today.tasks)
                        tasksList.addAll(tasks.upcoming.tasks)
                    }

                    is TasksSchema.TasksCategory.General -> {
                        sectionMap["no-date"] = tasks.noDate.tasks
                    }
                }
                // Group dated tasks by their "yyyy-MM" month key
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM")
                // Tasks go in as past due, then today, then upcoming, so each month keeps that
                // order. A task with no displayState or endDate, or whose date cannot be parsed,
                // is left out of the result.
                tasksList.forEach { task ->
                    task.displayState?.endDate?.let {
                        // The key comes from start of day in the task's zone, moved to the device
                        // zone. The first day of a month in a zone ahead of the device can become
                        // the previous day and so land in the previous month's section.
                        val sectionKey = parseDateStringToZoneDateTime(
                            it,
                            task.displayState.endTimezone
                        )?.format(formatter)
                        if (sectionKey != null) {
                            // Merging appends the task to any list already under that month
                            // instead of replacing it.
                            sectionMap.merge(sectionKey, listOf(task)) { currValue, newValue ->
                                currValue + newValue
                            }
                        }
                    }
                }

            // Within one year, the "yyyy-MM" keys sort as text in calendar order, so earlier
            // months come first.
            val tasksListWithSections = mutableListOf<ListType>()
            // Month sections sorted by key, followed by the undated section
            sectionMap
                .filterKeys { it != "no-date" }
                .toSortedMap()
                .entries
                .map{it.key to it.value}
                .toMutableList()
                .apply{
                    // "no-date" was filtered out before sorting and is appended here, so the
                    // undated section is always last.
                    sectionMap["no-date"]?.let {
                        add("no-date" to it)
                    }
                }.forEach { (sectionKey, tasks) ->

                if (tasks.isNotEmpty()) {
                    tasksListWithSections.add(
                        ListType.SectionHeader(title = sectionKey)
                    )
                    tasks.forEach { task ->
                        tasksListWithSections.add(ListType.Task(task = task))
                    }
                }
            }

            return tasksListWithSections
        }

        fun isTaskDateOverdue(
            date: String,
            timeOfDay: String?,
            timezone: String?,
        ): Boolean {
            // A malformed date or time, or an unknown zone id, throws from java.time here, and
            // this method does not catch it.
            val zonedDateTime = convertDateTimeTimezoneToZonedDateTime(date, timeOfDay, timezone)
                .let { if (timeOfDay == null) it.plusDays(1) else it }

            // Without a time of day the task is due for its whole date, so it is overdue only from
            // midnight at the end of that day.
            val zonedDateTimeNow = ZonedDateTime.now()
            // The comparison is strict, so a task is not overdue at the exact instant it falls
            // due.
            return zonedDateTimeNow.isAfter(zonedDateTime)
        }

        fun convertDateTimeTimezoneToDisplayString(
            date: String,
            timeOfDay: String?,
            timezone: String?,
        ): String {
            // The time is moved to the device zone. A date-only value becomes midnight in its own
            // zone, which can show as the previous day on a device in a zone behind it.
            val displayDate =
                convertDateTimeTimezoneToZonedDateTime(date, timeOfDay, timezone).withZoneSameInstant(
                    ZoneId.systemDefault())
            // "hh" with "a" gives a 12-hour clock with an AM/PM marker. Month names follow the
            // default locale.
            val displayPattern =
                if (timeOfDay != null) DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a")
                else DateTimeFormatter.ofPattern("dd MMM yyyy")

            return displayPattern.format(displayDate)
        }

        /**
         * A task matches only when both its nodeId and its documentId match. Each matching task
         * moves the count by one, down when isCompleted is true and up otherwise.
         */
        fun findAndUpdateTaskStatus(
            taskSection: TasksSchema.TasksSection,
            nodeId: String,
            documentId: String,
            isCompleted: Boolean
        ): TasksSchema.TasksSection {
            var newTotalCount = taskSection.totalCount
            // An empty section is returned as the same instance, with no copy.
            if (taskSection.tasks.isEmpty()) return taskSection

            val newTasksList = taskSection.tasks.map {
                if (it.nodeId == nodeId && it.documentId == documentId) {
                    if (isCompleted)
                        newTotalCount -= 1
                    else
                        newTotalCount += 1
                    // The arguments are passed by position, so they must stay in the constructor's
                    // field order. Only the completion flag changes.
                    TasksSchema.Task(
                        it.nodeId,
                        it.documentId,
                        it.textString,
                        isCompleted,
                        it.color,
                        it.readableFormat,
                        it.displayState
                    )
                } else
                    it
            }

            return TasksSchema.TasksSection(
                newTotalCount,
                newTasksList
            )
        }

        private fun parseDateStringToZoneDateTime(
            date: String,
            timezone: String?
        ): ZonedDateTime? {
            // The formatters are tried in order, and the first one that parses wins. With
            // ISO_DATE_TIME, only the date part is kept and any time in the string is dropped.
            listOf(
                DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                DateTimeFormatter.ISO_DATE_TIME,
                DateTimeFormatter.ISO_DATE,
            ).forEach { formatter ->
                try {
                    val startOfDay =
                        LocalDate.parse(date, formatter).atStartOfDay()
                    // The zone id is used only here. ZoneId.of errors are not
                    // DateTimeParseException, so they are not caught by the loop.
                    return if (timezone != null) {
                        startOfDay.atZone(ZoneId.of(timezone))
                            .withZoneSameInstant(ZoneId.systemDefault())
                    } else {
                        startOfDay.atZone(ZoneId.systemDefault())
                    }
                } catch (e: DateTimeParseException) {
                    // Continue trying other formatters
                }
            }
            Log.e("TasksHelper-parseDateStringToZoneDateTime", "Unsupported date format: $date")
            // Returns null only after every formatter has failed, and the caller then skips the
            // task.
            return null
        }

        private fun isDateStringInCurrentYear(dateString: String): Boolean {
            val currentYear = LocalDate.now().year
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM")
            return try {
                val dstYearMonth = YearMonth.parse(dateString, formatter)
                val dstYear = dstYearMonth.year

                // Compared against the device's current year, so the result changes when the year
                // turns.
                currentYear == dstYear
            } catch (e: DateTimeParseException) {
                Log.e("TasksHelper-isDateStringInCurrentYear", "Invalid date-time format ${e.message}")
                // A key that is not "yyyy-MM" counts as not in the current year.
                false
            }
        }

        fun getSectionHeaderText(keyName: String): String {
            // Months in the current year show only the short month name, and other years add the
            // year. A key that is neither "no-date" nor "yyyy-MM" throws at YearMonth.parse.
            return if (keyName == "no-date") "General Tasks"
            else {
                val parserDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM")
                val monthKeywordPattern =
                    if (isDateStringInCurrentYear(keyName)) DateTimeFormatter.ofPattern("MMM")
                    else DateTimeFormatter.ofPattern("MMM yyyy")
                monthKeywordPattern.format(YearMonth.parse(keyName, parserDateFormatter))
            }
        }

        private fun convertDateTimeTimezoneToZonedDateTime(
            date: String,
            timeOfDay: String?,
            timezone: String?,
        ): ZonedDateTime {
            // The time is joined to the date with one space to match the "yyyy-MM-dd HH:mm:ss"
            // pattern below.
            val dateTimeInput =
                if (timeOfDay != null) "$date $timeOfDay"
                else date

            val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

            val localDateTime =
                if (timeOfDay != null) LocalDateTime.parse(dateTimeInput, dateTimeFormatter)
                else LocalDate.parse(dateTimeInput, dateFormatter).atStartOfDay()

            // No zone id means the date is read in the device's zone.
            return if (timezone != null)
                localDateTime.atZone(ZoneId.of(timezone))
            else
                localDateTime.atZone(ZoneId.systemDefault())
        }

        /**
         * Each item is serialized with a "list_type" field, "section" or "task", that tells the
         * two kinds apart. A header's title holds the raw month key or "no-date".
         */
        @Serializable
        sealed interface ListType {
            @Serializable
            data class SectionHeader(
                @SerialName("list_type") val type: String = "section",
                val title: String,
            ) : ListType

            @Serializable
            data class Task(
                @SerialName("list_type") val type: String = "task",
                val task: TasksSchema.Task
            ) : ListType
        }
    }
}
