/*
 * Tests the start flow: connection profiles, automatic login with a saved key, rejected pins and
 * passwords, profile editing, QR fill and deletion, an offline server, terminal validation, the
 * photos setting and close confirmation. A new `AppEngine` on the same `plataforma` acts as an app
 * restart and checks what was stored.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.SQLException

class InicioTest : Prueba() {
    /**
     * `single()` throws unless exactly one profile is stored.
     */
    private fun idPerfil() = text(rows(Json.parse(guardado("profiles"))).single(), "id")

    @Test
    fun `sin perfil muestra conexiones y al guardar conecta y pide la clave`() {
        assertTrue(ev("inicio").contains("<h1>Conexiones</h1>"))
        assertTrue(ev("conexionGuardar", perfil).contains("<h1>Acceso NorneLia</h1>"))
        // The connection list carries the profile id HTML-escaped inside data-payload.
        assertTrue(ev("ir", mapOf("pantalla" to "conexiones")).contains("data-payload='{&quot;id&quot;:&quot;${idPerfil()}&quot;}'"))
    }

    @Test
    fun `la clave guardada entra sola y si deja de servir vuelve al acceso`() {
        assertTrue(entrar().contains("Preventa NorneLia"))
        assertTrue(AppEngine(plataforma).event("inicio", "{}").contains("Ana Vendedora"))
        // Deactivating employee 1 invalidates the saved key; on restart the login screen returns
        // with a message and the stored access becomes "".
        sql("UPDATE empleados SET activo=0 WHERE id=1")
        val pantalla = AppEngine(plataforma).event("inicio", "{}")
        assertTrue(pantalla.contains("<h1>Acceso NorneLia</h1>") && pantalla.contains("La clave anterior cambió"))
        assertEquals("", guardado("acceso_${idPerfil()}"))
    }

    @Test
    fun `una clave con comilla o una contrasena mala se rechazan y salir vuelve al acceso`() {
        ev("conexionGuardar", perfil)
        // A pin containing a quote must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ev("login", mapOf("pin" to "1' OR '1'='1")) }
        ev("login", mapOf("pin" to "1234"))
        // A wrong database password surfaces as SQLException.
        assertThrows(SQLException::class.java) { ev("conexionGuardar", perfil + mapOf("clave" to "mala")) }
        // Logging out clears the stored access, but logging in with the pin still works.
        assertTrue(ev("salir").contains("<h1>Acceso NorneLia</h1>"))
        assertEquals("", guardado("acceso_${idPerfil()}"))
        assertTrue(ev("login", mapOf("pin" to "1234")).contains("Ana Vendedora"))
    }

    @Test
    fun `editar conserva el id, el qr llena el formulario y eliminar quita el perfil`() {
        ev("conexionGuardar", perfil)
        val id = idPerfil()
        assertTrue(ev("conexionEditar", mapOf("id" to id)).contains("name='id' value='$id'"))
        // Saving with the same id updates that profile instead of adding another.
        ev("conexionGuardar", perfil + mapOf("id" to id, "descripcion" to "Bodega"))
        assertEquals("Bodega", text(rows(Json.parse(guardado("profiles"))).single { text(it, "id") == id }, "descripcion"))
        // The QR code is JSON text whose host and baseDatos fill the form fields.
        val qr = ev("conexionQr", mapOf("codigo" to Json.stringify(mapOf("host" to "servidor.local", "baseDatos" to "tienda"))))
        assertTrue(qr.contains("value='servidor.local'") && qr.contains("value='tienda'"))
        assertFalse(ev("conexionEliminar", mapOf("id" to id)).contains("conexionUsar"))
        assertEquals("[]", guardado("profiles"))
    }

    @Test
    fun `un servidor fuera de linea ofrece continuar y luego pide la clave`() {
        // With puerto 1 the connection fails and the offline screen appears.
        assertTrue(ev("conexionGuardar", perfil + mapOf("puerto" to 1)).contains("Servidor fuera de línea"))
        assertTrue(ev("continuarOfflineAceptar").contains("<h1>Acceso NorneLia</h1>"))
    }

    @Test
    fun `la terminal rechaza ceros y se conserva para el perfil`() {
        entrar()
        assertThrows(IllegalArgumentException::class.java) {
            // A bodega of 0 is rejected.
            ev("terminalGuardar", mapOf("empresa" to 1, "bodega" to 0, "caja" to 1, "serie" to 1))
        }
        ev("terminalGuardar", mapOf("empresa" to 1, "bodega" to 2, "caja" to 3, "serie" to 1))
        assertTrue(AppEngine(plataforma).event("inicio", "{}").contains("Empresa 1 · Bodega 2"))
    }

    @Test
    fun `usar fotos se guarda y cerrar la app pregunta antes de terminar`() {
        // The true flag is stored as "1".
        ev("usarFotos", mapOf("usar" to true))
        assertEquals("1", guardado("usarFotos"))
        assertTrue(ev("cerrarApp").contains("¿Deseas cerrar la aplicación?"))
        // `cerrarApp` only asks; the platform is terminated only after confirmation.
        assertFalse(plataforma.terminado)
        ev("cerrarAppConfirmado")
        assertTrue(plataforma.terminado)
        // After closing, the chat fragment's html is empty.
        assertEquals("", text(Json.obj(engine.chatFragment()), "html"))
    }
}
