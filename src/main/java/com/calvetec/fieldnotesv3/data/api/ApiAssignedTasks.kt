/*
 * Holds an assigned-tasks XML response: its required project id and the task elements listed
 * directly inside it, null when there are none.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "assigned-tasks", strict = false)
class ApiAssignedTasks {

    @field:Attribute(name = "project-id")
    var projectId: Int = -1

    @field:ElementList(inline = true, required = false)
    var assignedTaskList: List<ApiAssignedTask>? = null
}
