package com.qualera.tully.redesign.model.volley

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Status obtained from server.
 */
enum class Status (private val value: String) {

    /**
     * Request was performed with success.
     */
    SUCCESS("SUCCESS"),

    /**
     * Error during request execution.
     */
    ERROR("ERROR");

    /**
     * Deserializes a [Status] from its string value; an unknown value gives null.
     */
    class Deserializer : JsonDeserializer<Status> {

        /**
         * Returning null instead of throwing lets an unrecognised status string parse without a
         * JsonSyntaxException.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Status? {
            for (status in Status.values()) {
                // Compares against the wire string, not the enum name, so renaming a constant does
                // not change parsing.
                if (status.value == json.asString) {
                    return status
                }
            }
            return null
        }
    }
}
