/*
 * Maps one assigned-task XML element into fields and converts it into the database AssignedTask.
 * Absent members keep their defaults: -1 for ids and position, 0 for the minimum item count, and
 * null for strings and nested elements. The deadline and completion strings become epoch
 * milliseconds, with 0 for missing or unparseable dates. createAssignedTask then flattens the
 * nested media hrefs and id lists into plain values.
 */
package com.calvetec.fieldnotesv3.data.api

import com.calvetec.fieldnotesv3.db.AssignedTask

import org.apache.http.client.utils.DateUtils
import org.apache.http.impl.cookie.DateParseException
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Non-strict, so unknown elements and attributes inside the task are ignored.
 */
@Root(name = "assigned-task", strict = false)
class ApiAssignedTask {

    @field:Attribute(name = "id", required = false)
    var id: Int = -1

    @field:Attribute(name = "task-id", required = false)
    var taskId: Int = -1

    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "description", required = false)
    var description: String? = null

    @field:Element(name = "completed-at", required = false)
    var completedAt: String? = null

    @field:Element(name = "deadline", required = false)
    var deadline: String? = null

    @field:Element(name = "completed", required = false)
    var completed: Boolean = false

    @field:Element(name = "background-image", required = false)
    var backgroundImage: ApiBgImage? = null

    @field:Element(name = "video-brief", required = false)
    var videoBrief: VideoBrief? = null

    @field:Element(name = "reward-criteria", required = false)
    var rewardCriteria: String? = null

    @field:Element(name = "reward", required = false)
    var reward: String? = null

    @field:Element(name = "entries-optimized", required = false)
    var entriesOptimized: EntryIds? = null

    @field:Element(name = "entries-failed", required = false)
    var entriesFailed: EntryIds? = null

    @field:Element(name = "task-minimum-items", required = false)
    var taskMinimumItems: Int = 0

    @field:Attribute(name = "position", required = false)
    var position: Int = -1

    /**
     * Required: an assigned-task element without this attribute fails to deserialize.
     */
    @field:Attribute(name = "has_unread_messages", required = true)
    var hasUnreadMessages: Boolean = true

    @field:Element(name = "entries-read-only", required = false)
    var entriesReadOnly: EntryIds? = null

    @field:Element(name = "task-type", required = false)
    var taskType: String? = null

    @field:Attribute(name = "upload_buttons", required = false)
    var uploadButtons: String? = null

    /**
     * Parses the deadline as an HTTP-style date using Apache DateUtils. A null, empty or
     * unparseable value all give 0, so callers cannot tell these cases apart.
     */
    fun getDeadlineLong(): Long {
        if (deadline.isNullOrEmpty()) {
            return 0L
        }

        val dateString = deadline
        return try {
            DateUtils.parseDate(dateString)?.time ?: 0L
        } catch (e: DateParseException) {
            0L
        }
    }

    /**
     * Same parsing and 0 fallback as getDeadlineLong, applied to completedAt.
     */
    fun getCompletedAtLong(): Long {
        if (completedAt.isNullOrEmpty()) {
            return 0L
        }

        val dateString = completedAt
        return try {
            DateUtils.parseDate(dateString)?.time ?: 0L
        } catch (e: DateParseException) {
            0L
        }
    }

    /**
     * The task element carries no project id, so the caller passes the one from the enclosing
     * assigned-tasks element. Arguments are positional and must follow the AssignedTask
     * constructor order.
     */
    fun createAssignedTask(projectId: Int): AssignedTask {
        return AssignedTask(
            id,
            projectId,
            title,
            backgroundImage?.media?.href,
            description,
            getDeadlineLong(),
            completed,
            videoBrief?.media?.href,
            rewardCriteria,
            reward,
            entriesOptimized?.ids,
            entriesFailed?.ids,
            taskMinimumItems,
            getCompletedAtLong(),
            position,
            hasUnreadMessages,
            entriesReadOnly?.ids,
            taskType,
            uploadButtons
        )
    }
}
