/*
 * Wraps the media element nested in a task's background-image element.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "background-image", strict = false)
class ApiBgImage {

    @field:Element
    lateinit var media: ApiMedia
}
