/*
 * Tests the update flow: showing the published version and download link, a mandatory update that
 * blocks other screens, and rejection of empty or malformed versions. They use the helpers `ev`,
 * `engine`, `salida` and `guardado` from `Prueba`.
 */
package mx.com.nornelia.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActualizacionTest : Prueba() {
    @Test
    fun `actualizar muestra la version publicada`() {
        val pantalla = ev("actualizar")
        assertTrue(pantalla.contains("Versión publicada: 1.0.1") && pantalla.contains("La aplicación está actualizada."))
        ev("actualizarAbrir")
        // Opening the update must write the APK URL to the captured output.
        assertTrue(salida.toString(Charsets.UTF_8).contains("Abrir: https://app.example/descargas/preventa.apk"))
    }

    @Test
    fun `una actualizacion obligatoria bloquea las demas acciones`() {
        // Receiving the already published version returns null, even when it is marked mandatory.
        assertNull(engine.recibirActualizacionInicio("""{"version": "1.0.1"}"""))
        assertNull(engine.recibirActualizacionInicio("""{"version": "1.0.1", "obligatoria": true}"""))
        val obligatoria = """{"version": "1.0.10", "obligatoria": true, "apk": "https://app.example/descargas/preventa.apk"}"""
        assertTrue(engine.recibirActualizacionInicio(obligatoria)!!.contains("Descargar actualización"))
        // Once a mandatory update is pending, navigating elsewhere still yields the update screen.
        assertTrue(ev("ir", mapOf("pantalla" to "licencia")).contains("<h1>Actualizar NorneLia</h1>"))
        // A new engine on the same platform still shows 1.0.10, so the pending update was
        // persisted.
        assertTrue(AppEngine(plataforma).event("inicio", "{}").contains("Versión publicada: 1.0.10"))
    }

    @Test
    fun `una version vacia o mal formada no cambia nada`() {
        engine.recibirActualizacionInicio("""{"version": "1.0.2"}""")
        assertThrows(IllegalArgumentException::class.java) { engine.recibirActualizacionInicio("""{"version": ""}""") }
        assertThrows(NumberFormatException::class.java) { engine.recibirActualizacionInicio("""{"version": "1.0.x"}""") }
        // Both failing inputs leave the cached version at 1.0.2.
        assertEquals("1.0.2", text(Json.obj(guardado("update_cache")), "version"))
    }
}
