/*
 * Exercises `OperacionSimple` in "preventa" (order taking) and "conteo" (stock count) modes
 * against the seeded database. `operacion` builds a fresh `Repositorio`, logs in with a PIN and
 * wraps it. It also replaces the shared `repo` field, so later `Stock(repo)` reads use the
 * repository of the most recent call. Tests drive the flow with `event` calls in order: choose
 * customer, scan products, adjust quantities, review, send. They then check the rows written to
 * `ventastemp`.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Preventa y conteo tras la revisión de licencia, como AppEngine arma OperacionSimple. */
class OperacionSimpleTest : Prueba() {
    private lateinit var repo: Repositorio

    /**
     * `host` lets a test wrap the real platform to inject failures, while still sharing its
     * database.
     */
    private fun operacion(modo: String, pin: String = "1234", host: Plataforma = plataforma): OperacionSimple {
        repo = Repositorio(Database(host))
        repo.entrar(pin)
        return OperacionSimple(repo, host, { "perfil" }, modo)
    }

    @Test
    fun `un cliente vetado se rechaza y uno habilitado se elige por numero o por su qr`() {
        val op = operacion("preventa")
        // Customer 2 is vetoed and is refused with an `IllegalStateException`. Customer 1 is
        // accepted by number.
        assertThrows(IllegalStateException::class.java) { op.event("simpleScan", mapOf("codigo" to "2")) }
        assertTrue(op.event("simpleScan", mapOf("codigo" to "1")).contains("PÚBLICO EN GENERAL"))
        op.event("simpleOtroCliente", emptyMap())
        // Builds an HMAC-SHA256 signature of customer number "3" with a 32-byte key. The test
        // expects a QR of the form "EC-CLIENTE-1:<number>:<hex signature>" carrying that signature
        // to be accepted, and a bad signature ("00") to be refused.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32) { it.toByte() }, "HmacSHA256")) }
        val firma = HexFormat.of().formatHex(mac.doFinal("3".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) { op.event("simpleScan", mapOf("codigo" to "EC-CLIENTE-1:3:00")) }
        assertTrue(op.event("simpleScan", mapOf("codigo" to "EC-CLIENTE-1:3:$firma")).contains("TIENDA LISTA DOS"))
    }

    @Test
    fun `dos lecturas hacen una linea con el precio de la lista y el pedido llega a caja`() {
        val op = operacion("preventa")
        op.event("simpleCliente", mapOf("codigo" to "3"))
        op.event("simpleScan", mapOf("codigo" to "1"))
        // Scanning "1" and then "00001" lands on the same product, so the line quantity becomes 2.
        // The price shown is 11.4885 rounded to $11.49.
        val pantalla = op.event("simpleScan", mapOf("codigo" to "00001"))
        assertTrue(pantalla.contains("$11.49 por PZA") && pantalla.contains("value='2.0000'"))
        // Product 00001 is sold by whole piece, so 1.5 is refused. Product 00003 accepts it.
        assertThrows(IllegalArgumentException::class.java) {
            op.event("simpleCantidad", mapOf("codigo" to "00001", "cantidad" to "1.5"))
        }
        op.event("simpleScan", mapOf("codigo" to "00003"))
        op.event("simpleCantidad", mapOf("codigo" to "00003", "cantidad" to "1.5"))
        // Total: 2 × 11.49 = 22.98, plus 1.5 × 132 = 198, gives $220.98.
        assertTrue(op.event("simpleRevisar", emptyMap()).contains("$220.98"))
        assertTrue(op.event("simpleEnviar", emptyMap()).contains("Pedido enviado a caja"))
        val lineas = consulta("SELECT codigo,cantidad,preciovendido,foliounico,folioespera,formulario,clavecliente FROM ventastemp ORDER BY codigo")
        assertEquals(listOf("00001 2 11.49", "00003 1.5 132"), lineas.map { "${it.text("codigo")} ${it.text("cantidad")} ${it.text("preciovendido")}" })
        // Every line of one order shares a single `foliounico`.
        assertEquals(1, lineas.map { it.text("foliounico") }.distinct().size)
        assertTrue(lineas.all { it.int("folioespera") > 0 && it.int("formulario") == 0 && it.int("clavecliente") == 3 })
        assertTrue(op.render().contains("Número o QR del cliente"))
    }

    @Test
    fun `si la confirmacion se corta y caja ya tomo el pedido, el borrador se libera`() {
        var cortar = true
        val op = operacion("preventa", host = object : Plataforma {
            // Fails only the first statement containing "folioespera>0", which simulates a
            // connection dropping during confirmation. `error` throws `IllegalStateException`.
            override fun call(op: String, json: String) =
                if (cortar && json.contains("folioespera>0")) { cortar = false; error("Conexión perdida") } else plataforma.call(op, json)
        })
        op.event("simpleCliente", mapOf("codigo" to "1"))
        op.event("simpleScan", mapOf("codigo" to "00001"))
        assertThrows(IllegalStateException::class.java) { op.event("simpleEnviar", emptyMap()) }
        // Emptying `ventastemp` stands for the cashier having already taken the order. The second
        // send is then refused, and `simpleInicio` returns to the customer prompt.
        sql("DELETE FROM ventastemp")
        assertThrows(IllegalArgumentException::class.java) { op.event("simpleEnviar", emptyMap()) }
        assertTrue(op.event("simpleInicio", emptyMap()).contains("Número o QR del cliente"))
    }

    @Test
    fun `el conteo muestra la existencia y solo el permiso 45 la ajusta`() {
        // The stored photo bytes are expected back as a base64 PNG data URI on the count screen.
        sql("INSERT INTO fotosmercancia VALUES('00001', FROM_BASE64('iVBORw0KGgo='))")
        val ana = operacion("conteo")
        val pantalla = ana.event("simpleScan", mapOf("codigo" to "00001"))
        assertTrue(pantalla.contains("Existencia encontrada: 20") && pantalla.contains("data:image/png;base64,iVBORw0KGgo="))
        // PIN 1234 may view stock but is refused both saving a count and regenerating.
        assertThrows(IllegalStateException::class.java) { ana.event("simpleGuardarConteo", mapOf("cantidad" to "18")) }
        assertThrows(IllegalStateException::class.java) { ana.event("simpleRegenerar", emptyMap()) }
        val beto = operacion("conteo", "9999")
        assertTrue(beto.event("simplePendientes", emptyMap()).contains("Refresco cola 600 ml"))
        beto.event("simpleScan", mapOf("codigo" to "00001"))
        assertTrue(beto.event("simpleGuardarConteo", mapOf("cantidad" to "18")).contains("Conteo guardado"))
        // `detalle("00001", 1, 1)` uses `repo`, which now belongs to the PIN 9999 operation.
        assertEquals("18", Stock(repo).detalle("00001", 1, 1).text("total"))
        assertFalse(beto.event("simplePendientes", emptyMap()).contains("Refresco cola 600 ml"))
        beto.event("simpleRegenerar", emptyMap())
        // Regenerating keeps the counted 18 for 00001 and reports 4.25 for 00003.
        assertEquals(listOf("18", "4.25"), listOf("00001", "00003").map { Stock(repo).detalle(it, 1, 1).text("total") })
    }
}
