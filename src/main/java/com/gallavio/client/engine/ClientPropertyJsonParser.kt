/*
 * Turns a JSON array string into ClientProperty objects through the shared parser; the !! throws
 * NullPointerException if the parser returns null.
 */
package com.gallavio.client.engine

import com.gallavio.json.JsonParserImpl
import com.gallavio.upload.model.ClientProperty

class ClientPropertyJsonParser {

    companion object {
        @JvmStatic
        fun parseClientProperties(cp: String): Array<ClientProperty> {
            return JsonParserImpl.create().fromJson(
                cp, Array<ClientProperty>::class.java
            )!!
        }
    }
}
