/*
 * Holds the media child of a video-brief element, read as an ApiMedia.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="video-brief", strict=false)
class VideoBrief {

    @field:Element
    var media: ApiMedia? = null

}
