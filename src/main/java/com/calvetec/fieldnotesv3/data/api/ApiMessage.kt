package com.calvetec.fieldnotesv3.data.api

import com.calvetec.fieldnotesv3.db.Message

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "message", strict = false)
class ApiMessage {

    @field:Attribute(name = "id")
    var messageId: Int = 0

    /**
     * Timestamp and body are required elements, so a message lacking either fails to parse.
     */
    @field:Element(name = "timestamp")
    var timestamp: Long = 0

    @field:Attribute(name = "assigned-task-id")
    var assignedTaskId: Int = 0

    @field:Element(name = "body")
    lateinit var body: String

    @field:Element(name = "from", required = false)
    var from: String? = null  // when from is not present, the message is from the field agent. otherwise, it is from staff

    @field:Attribute(name = "unread", required = false)
    var unread: Boolean = true

    /**
     * The first Message argument is always 0 here. Unread is inverted on the way in, so a missing
     * unread attribute (default true) is stored as false.
     */
    fun createMessage(): Message {
        return Message(
            0,
            messageId,
            timestamp,
            assignedTaskId,
            body,
            from,
            !unread // sort of a reversal here from xml to db but it's the truthiness that's important
        )
    }
}
