/*
 * Pins down two core helpers without a database. `Decimal` does fixed-point arithmetic with four
 * stored decimals. `Database` fills "%s" placeholders before handing the SQL to the platform,
 * which here is a fake that records each statement and returns an empty array.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class NucleoTest {
    @Test
    fun `decimal redondea mitad hacia arriba y distingue piezas enteras`() {
        // 9.99 × 1.15 = 11.4885 exactly, so four decimals keep it unrounded.
        val precio = Decimal.parse("9.99") * Decimal.parse("1.15")
        assertEquals("11.4885", precio.sql())
        assertEquals(Decimal.parse("11.4885"), precio)
        assertEquals("$1,234.50", Decimal.parse("1234.5").money())
        assertEquals("3.0000", Decimal.parse("3").sql())
        // `units` is the value times 10,000: 2 gives 20000 (remainder 0, a whole piece) and 2.5
        // gives 25000 (remainder 5000).
        assertEquals(0L, Decimal.parse("2").units % 10_000)
        assertEquals(5000L, Decimal.parse("2.5").units % 10_000)
        assertThrows(NumberFormatException::class.java) { Decimal.parse("dos") }
    }

    @Test
    fun `database cita los valores y deja tal cual el sql sin argumentos`() {
        val enviados = mutableListOf<String>()
        val db = Database(object : Plataforma {
            override fun call(op: String, json: String): String { enviados += Json.obj(json).text("sql"); return "[]" }
        })
        // Strings are quoted with ' and \ backslash-escaped, longs are written bare, true becomes
        // 1 and null becomes NULL.
        db.query("SELECT * FROM clientes WHERE nombre=%s AND id=%s AND betado=%s AND x=%s", "O'Brien\\", 7L, true, null)
        // With no arguments the text is sent unchanged, so the "%i%s" inside the date format is
        // not treated as placeholders.
        db.query("SELECT DATE_FORMAT(NOW(),'%H%i%s') hora")
        assertEquals("SELECT * FROM clientes WHERE nombre='O\\'Brien\\\\' AND id=7 AND betado=1 AND x=NULL", enviados[0])
        assertEquals("SELECT DATE_FORMAT(NOW(),'%H%i%s') hora", enviados[1])
    }
}
