/*
 * Carries a keyboard type; the companion object names its two known values.
 */
package com.calvetec.fieldnotesv3.data.api

data class ApiKeyboardResponse (val keyboard: String) {

    companion object {
        const val KEYBOARD_TYPE_ALPHABETIC = "alphabetic"
        const val KEYBOARD_TYPE_NUMERIC = "numeric"
    }
}
