package mx.com.nornelia.shared

import java.math.BigDecimal

/** SQL a través de la app anfitriona (ops query y execute). */
class Database(private val platform: Plataforma) {
    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> =
        rows(Json.parse(platform.call("query", Json.stringify(mapOf("sql" to bind(sql, args))))))

    /** Devuelve {"filas": n} con las filas afectadas. */
    fun execute(sql: String, vararg args: Any?): Map<String, Any?> =
        Json.obj(platform.call("execute", Json.stringify(mapOf("sql" to bind(sql, args)))))

    /** Con argumentos, cada %s toma el siguiente como literal SQL; sin ellos el texto va tal cual. */
    private fun bind(sql: String, args: Array<out Any?>): String {
        if (args.isEmpty()) return sql
        val out = StringBuilder()
        var i = 0
        var n = 0
        while (i < sql.length) {
            if (sql.startsWith("%s", i)) {
                require(n < args.size) { "Faltan parámetros para la consulta" }
                out.append(literal(args[n++]))
                i += 2
            } else out.append(sql[i++])
        }
        return out.toString()
    }

    private fun literal(v: Any?): String = when (v) {
        null -> "NULL"
        is Boolean -> if (v) "1" else "0"
        is Int, is Long, is Short, is Byte -> v.toString()
        is Double, is Float -> BigDecimal(v.toString()).toPlainString()
        is BigDecimal -> v.toPlainString()
        is Decimal -> v.sql()
        else -> buildString {
            append('\'')
            for (c in v.toString()) append(
                when (c) {
                    '\\' -> "\\\\"; '\'' -> "\\'"; '"' -> "\\\""; '\u0000' -> "\\0"
                    '\n' -> "\\n"; '\r' -> "\\r"; '\u001a' -> "\\Z"; else -> c
                }
            )
            append('\'')
        }
    }
}
