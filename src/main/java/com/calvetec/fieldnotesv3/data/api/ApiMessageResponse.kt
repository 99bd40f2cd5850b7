/*
 * Reads a message XML element whose timestamp and body are required, while id, task id and source
 * are optional; unknown content is ignored.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "message", strict = false)
class ApiMessageResponse {

    @field:Attribute(name = "id", required = false)
    var messageId: Int = 0

    @field:Element(name = "timestamp")
    var timestamp: Long = 0

    @field:Attribute(name = "assigned-task-id", required = false)
    var assignedTaskId: Int = 0

    @field:Element(name = "body")
    lateinit var body: String

    /**
     * Read this only when the response carried the attribute.
     */
    @field:Attribute(name = "source", required = false)
    lateinit var source: String
}
