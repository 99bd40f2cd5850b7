/*
 * Holds a colour's hex attribute, which createProject prefixes with a hash.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name="colour", strict=false)
class Colour {
    @field:Attribute(name="hex")
    lateinit var hex: String
}
