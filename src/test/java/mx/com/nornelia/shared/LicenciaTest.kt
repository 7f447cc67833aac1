/*
 * Checks how the engine behaves around the subscription licence, driving it only through `ev` and
 * reading what it stores with `guardado`. Each test runs on the fresh database and captured
 * console from `Prueba.preparar`. The first test logs in, then calls the licence refresh. The
 * other tests do not log in and only use the plan, link-opening, terminal-name and e-mail actions.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLDecoder

class LicenciaTest : Prueba() {
    @Test
    fun `la licencia rechazada se guarda y bloquea las acciones de venta`() {
        entrar()
        // The stub services report no active licence. Refreshing stores that answer under
        // "license" with "activa" false.
        assertTrue(ev("licenciaActualizar").contains("Este dispositivo no tiene licencia activa."))
        assertFalse(bool(Json.obj(guardado("license")), "activa"))
        // With the inactive licence stored, sales actions fail before any lookup. This holds both
        // for events and for direct engine calls such as `sugerenciasProductos`.
        val e = assertThrows(IllegalArgumentException::class.java) { ev("simpleCliente", mapOf("codigo" to "1")) }
        assertTrue(e.message!!.startsWith("Suscripción requerida"))
        assertThrows(IllegalArgumentException::class.java) { engine.sugerenciasProductos("Refresco") }
    }

    @Test
    fun `elegir plan pide un correo valido y guarda el enlace de pago`() {
        assertTrue(ev("licenciaPlanes").contains("Plan mensual"))
        // "sin-arroba" has no at-sign, so it is rejected and nothing is saved under
        // "plan_elegido".
        assertThrows(IllegalArgumentException::class.java) { ev("planElegir", mapOf("tipo_plan" to "MENSUAL", "email" to "sin-arroba")) }
        assertEquals("", guardado("plan_elegido"))
        val pantalla = ev("planElegir", mapOf("tipo_plan" to "MENSUAL", "email" to "ana@tienda.mx"))
        assertTrue(pantalla.contains("Pagar plan elegido"))
        assertEquals("https://www.app.example/pagar/suscripcion-de-prueba", text(Json.obj(guardado("plan_elegido")), "link_pago"))
        // Opening a URL goes through the console platform, which prints "Abrir: " plus the URL
        // into `salida`.
        ev("abrir", mapOf("url" to "https://www.app.example/pagar/suscripcion-de-prueba"))
        assertTrue(salida.toString(Charsets.UTF_8).contains("Abrir: https://www.app.example/pagar/suscripcion-de-prueba"))
    }

    @Test
    fun `whatsapp comparte el nombre de la terminal y el correo se valida`() {
        ev("terminalNombre", mapOf("nombre" to "Ruta Norte"))
        ev("licenciaWhatsapp")
        // `salida` is new for each test, so the first "Abrir: " line is the WhatsApp link.
        val enlace = salida.toString(Charsets.UTF_8).substringAfter("Abrir: ").trim()
        assertTrue(enlace.startsWith("https://wa.me/?text=") && URLDecoder.decode(enlace, Charsets.UTF_8).contains("Terminal: Ruta Norte"))
        // "x@y" contains an at-sign but is still rejected.
        assertThrows(IllegalArgumentException::class.java) { ev("licenciaCorreo", mapOf("email" to "x@y")) }
        ev("licenciaCorreo", mapOf("email" to "ana@tienda.mx"))
        assertEquals("ana@tienda.mx", guardado("email"))
    }
}
