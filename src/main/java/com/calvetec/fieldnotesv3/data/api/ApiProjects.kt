/*
 * Collects the inline project elements of a projects response; the list stays null when none
 * appear.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name="projects", strict=false)
class ApiProjects {
    @field:ElementList(inline = true, required = false)
    var projectList: List<ApiProject>? = null
}
