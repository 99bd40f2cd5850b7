/*
 * Maps a session entry response carrying an API key, push settings and a secure flag.
 */
package com.calvetec.fieldnotesv3.data.api

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "entry", strict = false)
class ApiSessionResponse {
    /**
     * Every element here is optional, and a lateinit field the parser never sets throws when read,
     * so check isInitialized first.
     */
    @field:Element(name = "api-key", required = false)
    lateinit var apiKey: String
    @field:Element(name = "push_api_endpoint", required = false)
    lateinit var pushApiEndpoint: String
    @field:Element(name = "push_gcm_sender_id", required = false)
    lateinit var pushGcmSenderId: String
    @field:Element(name = "push_key", required = false)
    lateinit var pushKey: String
    @field:Element(name = "push_alias", required = false)
    lateinit var pushAlias: String
    @field:Element(name = "push_secret", required = false)
    lateinit var pushSecret: String
    /**
     * Stays false when the element is absent.
     */
    @field:Element(name = "secure", required = false)
    var secure = false
}
