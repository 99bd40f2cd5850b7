/*
 * Reads a login-code XML element holding a code and a root URL, both required.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "login-code", strict = false)
class ApiLoginInformation {

    @field:Element(name = "code")
    lateinit var code: String

    @field:Element(name = "root-url")
    lateinit var url: String
}
