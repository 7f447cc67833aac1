/*
 * Covers route sales in two ways: through engine events for the workday and GPS session, and
 * through a `VentasRuta` built directly by `ruta()` for action dispatch and search. The session
 * tests log in first and rely on the platform state changed by earlier events in the same test,
 * such as an open workday or a started GPS. `buscar` returns JSON with a "rows" array that the
 * tests reduce to names.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VentasRutaTest : Prueba() {
    private fun ruta() = VentasRuta(Repositorio(Database(plataforma)), plataforma) { "perfil" }

    @Test
    fun `con la jornada abierta no se cambia de conexion hasta cerrarla`() {
        entrar()
        // Starting GPS opens the workday. While it stays open, saving a connection is refused with
        // "Termina tu jornada".
        assertTrue(ev("rutaGps").contains("GPS activo"))
        val e = assertThrows(IllegalArgumentException::class.java) { ev("conexionGuardar", perfil) }
        assertTrue(e.message!!.startsWith("Termina tu jornada"))
        // Closing takes two steps: the first screen offers a button for
        // `rutaCerrarJornadaConfirmar`, and only that action closes the workday.
        assertTrue(ev("rutaCerrarJornada").contains("data-action='rutaCerrarJornadaConfirmar'"))
        assertTrue(ev("rutaCerrarJornadaConfirmar").contains("Jornada cerrada"))
        assertTrue(ev("conexionGuardar", perfil).contains("<h1>Acceso NorneLia</h1>"))
    }

    @Test
    fun `el manual se abre, pausar cierra la app y otra accion se rechaza`() {
        entrar()
        ev("rutaManual")
        assertTrue(salida.toString(Charsets.UTF_8).contains("Abrir: https://app.example/"))
        ev("rutaGps")
        // Pausing stops GPS and marks the console platform as finished (`terminado`).
        assertTrue(ev("rutaPausarCerrar").contains("GPS detenido") && plataforma.terminado)
        // An unknown action surfaces as `IllegalArgumentException` through the engine. Called
        // directly, `VentasRuta.event` throws `IllegalStateException` with the action name.
        assertThrows(IllegalArgumentException::class.java) { ev("rutaOtra") }
        val e = assertThrows(IllegalStateException::class.java) { ruta().event("rutaOtra", emptyMap()) }
        assertEquals("Acción no reconocida: rutaOtra", e.message)
    }

    @Test
    fun `buscar da clientes habilitados y productos activos de la linea`() {
        fun nombres(texto: String, linea: Int, clientes: Boolean) =
            rows(Json.obj(ruta().buscar(texto, linea, clientes))["rows"]).map { it.text("nombre") }
        assertEquals(listOf("Tienda Lista Dos"), nombres("tienda", 0, true))
        assertEquals(emptyList<String>(), nombres("Vetado", 0, true))
        assertEquals(listOf("Crema ácida 1 l", "Queso fresco a granel"), nombres("", 2, false))
        assertEquals(emptyList<String>(), nombres("Refresco", 2, false))
        assertEquals(listOf("Galletas surtidas 500 g"), GestionProductos(Repositorio(Database(plataforma))).buscar("galle").map { it.text("nombre") })
    }
}
