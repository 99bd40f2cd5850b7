/*
 * Carries entry ids together as one ids attribute string.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute

class EntryIds {
    @field:Attribute(name = "ids", empty = "")
    var ids: String = ""
}
