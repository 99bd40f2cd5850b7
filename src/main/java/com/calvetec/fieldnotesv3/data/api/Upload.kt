/*
 * Maps the upload element nested in ApiUploadInformation, carrying an id attribute and its upload
 * settings; each child element is required, so a response lacking one fails to parse.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "upload")
class Upload {
    @field:Element(name = "token-id")
    lateinit var tokenId: String
    @field:Element(name = "session-claim")
    lateinit var sessionClaim: String
    @field:Element(name = "key")
    lateinit var key: String
    @field:Element(name = "hmac")
    lateinit var hmac: String
    @field:Element(name = "partition")
    lateinit var partition: String
    /**
     * Read as an integer, 0 until parsed.
     */
    @field:Element(name = "chunksize")
    var chunkSize = 0
    @field:Element(name = "callback-url")
    lateinit var callbackUrl: String
    @field:Attribute(name = "id")
    var uploadId = 0
}
