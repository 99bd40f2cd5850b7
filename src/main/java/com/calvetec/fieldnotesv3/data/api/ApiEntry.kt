/*
 * Maps an entry XML element strictly: every attribute and element shown is required, and the root
 * is strict, so unknown content fails parsing.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "entry")
class ApiEntry {
    @field:Attribute(name = "id")
    var entryId: Int = 0

    @field:Attribute(name = "type")
    lateinit var type: String

    @field:Attribute(name = "status")
    lateinit var status: String

    @field:Attribute(name = "content_type")
    lateinit var contentType: String

    @field:Element(name = "description")
    lateinit var description: String

    /**
     * The url elements sit directly inside entry, with no wrapper element.
     */
    @field:ElementList(inline = true)
    lateinit var urlList : List<ApiUrl>
}
