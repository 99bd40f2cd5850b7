package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Strict root with every element required, so any missing or extra field fails parsing.
 */
@Root(name = "upload")
class Upload {
    @Element(name = "token-id")
    lateinit var tokenId: String
    @Element(name = "session-claim")
    lateinit var sessionClaim: String
    @Element(name = "key")
    lateinit var key: String
    @Element(name = "hmac")
    lateinit var hmac: String
    @Element(name = "partition")
    lateinit var partition: String
    @Element(name = "chunksize")
    var chunkSize = 0
    @Element(name = "callback-url")
    lateinit var callbackUrl: String
    /**
     * This is the upload's own id, separate from the enclosing entry's id.
     */
    @Attribute(name = "id")
    var uploadId = 0
}
