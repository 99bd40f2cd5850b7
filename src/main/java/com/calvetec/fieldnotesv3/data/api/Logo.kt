/*
 * Maps a logo element to its media child and its string child, stored as text.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="logo", strict=false)
class Logo {
    @field:Element
    lateinit var media: ApiMedia
    @field:Element(name="string")
    lateinit var text: String
}
