/*
 * The response_format that asks the local AI for memory facts as AiClient.memories checks them:
 * at most eight facts with subject, key, text and sourceIds, the ids limited to the given messages.
 */
package de.jalvonix.cuddmi

import org.json.JSONArray
import org.json.JSONObject

object MemorySchema {
    fun responseFormat(ids: List<String>): JSONObject {
        fun string(max: Int) = JSONObject().put("type", "string").put("minLength", 1).put("maxLength", max)
        val fact = JSONObject()
            .put("type", "object")
            .put("properties", JSONObject()
                .put("subject", JSONObject().put("type", "string").put("enum", JSONArray(listOf("Nutzerfigur", "Charakter", "Szene"))))
                .put("key", string(100))
                .put("text", string(700))
                .put("sourceIds", JSONObject().put("type", "array").put("minItems", 1)
                    .put("items", JSONObject().put("type", "string").put("enum", JSONArray(ids.distinct())))))
            .put("required", JSONArray(listOf("subject", "key", "text", "sourceIds")))
            .put("additionalProperties", false)
        val schema = JSONObject()
            .put("type", "object")
            .put("properties", JSONObject().put("facts", JSONObject().put("type", "array").put("maxItems", 8).put("items", fact)))
            .put("required", JSONArray(listOf("facts")))
            .put("additionalProperties", false)
        return JSONObject()
            .put("type", "json_schema")
            .put("json_schema", JSONObject().put("name", "memory_facts").put("strict", true).put("schema", schema))
    }
}
