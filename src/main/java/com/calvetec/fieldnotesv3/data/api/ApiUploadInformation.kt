/*
 * Maps an upload entry, whose id attribute is required while the upload details and status stay
 * null when missing.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "entry")
class ApiUploadInformation {
    @field:Attribute(name = "id")
    var entryId = 0

    @field:Element(name = "upload", required = false)
    var upload: Upload? = null

    @field:Attribute(name = "status", required = false)
    var status: String? = null
}
