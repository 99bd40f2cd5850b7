/*
 * Maps a url element, with the type attribute and the element's text content stored as location.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "url")
class ApiUrl {
    @field:Attribute(name = "type")
    lateinit var type: String
    @field:Text
    lateinit var location: String
}
