/*
 * Holds a messages XML response: an optional timestamp that is 0 when absent, and the message
 * elements listed directly inside, null when there are none.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "messages", strict = false)
class ApiMessages {

    @field:Attribute(name = "timestamp", required = false)
    var timestamp: Long = 0L

    @field:ElementList(inline = true, required = false)
    var messagesList: List<ApiMessage>? = null
}
