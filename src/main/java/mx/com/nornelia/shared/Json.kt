/*
 * Shares one Jackson ObjectMapper to read and write the JSON text exchanged with the host.
 */
package mx.com.nornelia.shared

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object Json {
    /**
     * Fractional numbers parse as BigDecimal, so 1.10 keeps its exact digits for text() and
     * Decimal.
     */
    private val mapper = ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)

    /** Objetos como Map<String, Any?>, arreglos como List; texto vacío es null. */
    fun parse(text: String): Any? = if (text.isBlank()) null else mapper.readValue(text, Any::class.java)

    /**
     * Arrays, scalars and blank text give an empty map; malformed JSON still throws from Jackson.
     */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> = parse(text) as? Map<String, Any?> ?: emptyMap()

    fun stringify(value: Any?): String = mapper.writeValueAsString(value)
}
