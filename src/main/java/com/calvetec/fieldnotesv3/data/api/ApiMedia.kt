/*
 * Reads the optional href of a Media element; when absent, it stays null.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "Media", strict = false)
class ApiMedia {

    @field:Attribute(name = "href", required = false)
    var href: String? = null
}
