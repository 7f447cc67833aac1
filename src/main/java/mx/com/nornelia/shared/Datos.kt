/*
 * Reads loosely typed values out of JSON or SQL row maps. text, int, long and bool coerce strings,
 * numbers and null to one type, falling back to a default. The extension forms let callers write
 * row.text(key).
 */
package mx.com.nornelia.shared

import java.math.BigDecimal

typealias Row = Map<String, Any?>
typealias JsonObject = Map<String, Any?>

/** null es ""; los números enteros van sin ".0". */
fun text(m: Map<String, Any?>, key: String): String = when (val v = m[key]) {
    null -> ""
    is Double, is Float -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
    is BigDecimal -> v.stripTrailingZeros().toPlainString()
    else -> v.toString()
}

fun int(m: Map<String, Any?>, key: String, default: Int = 0): Int = when (val v = m[key]) {
    is Number -> v.toInt()
    is String -> v.trim().toIntOrNull() ?: v.trim().toBigDecimalOrNull()?.toInt() ?: default
    else -> default
}

fun long(m: Map<String, Any?>, key: String, default: Long = 0L): Long = when (val v = m[key]) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull() ?: v.trim().toBigDecimalOrNull()?.toLong() ?: default
    else -> default
}

/**
 * Only true, the number 1 and the strings "1" or "true" count as true; "TRUE" or 2 read as false.
 */
fun bool(m: Map<String, Any?>, key: String): Boolean = when (val v = m[key]) {
    is Boolean -> v
    is Number -> v.toInt() == 1
    is String -> v == "1" || v == "true"
    else -> false
}

/**
 * Entries that are not maps are dropped, and anything that is not a list gives an empty list.
 */
@Suppress("UNCHECKED_CAST")
fun rows(value: Any?): List<Map<String, Any?>> =
    (value as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { it as Map<String, Any?> } ?: emptyList()

/**
 * JvmName keeps these extensions from clashing on the JVM with the top-level functions of the same
 * name and parameters.
 */
@JvmName("textExt") fun Map<String, Any?>.text(key: String) = text(this, key)
@JvmName("intExt") fun Map<String, Any?>.int(key: String, default: Int = 0) = int(this, key, default)
@JvmName("longExt") fun Map<String, Any?>.long(key: String, default: Long = 0L) = long(this, key, default)
@JvmName("boolExt") fun Map<String, Any?>.bool(key: String) = bool(this, key)
@JvmName("rowsExt") fun Any?.rows() = rows(this)
