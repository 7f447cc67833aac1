/*
 * Builds the "Ventas en ruta" screen as page markup and turns its button actions into platform
 * calls that start or stop GPS tracking, close the app, close the workday or open the manual. It
 * also searches clients or products in the local database. `event` resets the screen state, runs
 * the platform call for the action, then renders. `render` asks the platform for the GPS status
 * each time, so the buttons follow the platform and not a local flag. Between calls the only
 * mutable state is `pantalla` and `aviso`, which `atras` clears.
 */
package mx.com.nornelia.shared

class VentasRuta(
    private val repo: Repositorio,
    private val platform: Plataforma,
    private val perfil: () -> String,
) {
    private var pantalla = "inicio"
    private var aviso = ""

    /**
     * Serializes the parameter map to JSON text and sends it with the operation name; operations
     * without parameters send the default empty map.
     */
    private fun call(op: String, p: JsonObject = emptyMap()) =
        platform.call(op, Json.stringify(p))

    /**
     * Parses the platform's reply as a JSON object and reads its "activo" flag.
     */
    private fun gpsActivo() = Json.obj(call("rutaGpsStatus")).bool("activo")

    /**
     * Only resets the state and returns nothing; the next render shows the main card without a
     * notice.
     */
    fun atras() {
        pantalla = "inicio"
        aviso = ""
    }

    /**
     * Clients are matched by exact number or by name; products by exact code or by name, within
     * the line unless linea is 0.
     */
    fun buscar(texto: String, linea: Int, clientes: Boolean): String {
        // For clients, a non-numeric text turns into a null id, so only the name LIKE can match;
        // "12" matches id 12 or any name containing "12". A NULL betado or codigodesactivado
        // counts as 0. The LIKE pattern uses the untrimmed text, and `linea` is bound twice to
        // fill both placeholders.
        val rows = if (clientes) repo.db.query(
            "SELECT id,nombre FROM clientes WHERE COALESCE(betado,0)=0 AND (id=%s OR nombre LIKE %s) ORDER BY nombre LIMIT 20",
            texto.trim().toLongOrNull(), "%$texto%",
        ) else repo.db.query(
            "SELECT codigo,nombre,precio FROM almacen WHERE COALESCE(codigodesactivado,0)=0 AND (%s=0 OR linea=%s) AND (codigo=%s OR nombre LIKE %s) ORDER BY nombre LIMIT 20",
            linea, linea, texto.trim(), "%$texto%",
        )
        // Wraps the rows under a "rows" key.
        return Json.stringify(mapOf("rows" to rows))
    }

    fun event(action: String, value: Map<String, Any?>): String {
        // The reset comes first, so the confirmation screen appears only right after
        // "rutaCerrarJornada". An unknown action throws after the reset, without rendering.
        aviso = ""
        pantalla = "inicio"
        when (action) {
            "rutaGps" -> {
                // `empleado` may be null, and `perfil` is evaluated at call time.
                call("rutaGpsIniciar", mapOf("empleado" to repo.empleado?.id, "perfil" to perfil()))
                aviso = "Recorrido GPS iniciado"
            }
            "rutaGpsDetener" -> {
                call("rutaGpsDetener")
                aviso = "Recorrido GPS detenido"
            }
            "rutaPausarCerrar" -> {
                call("rutaGpsDetener")
                // GPS is stopped before the app is asked to finish.
                call("finish")
                aviso = "Recorrido GPS detenido. La aplicación se cerrará."
            }
            "rutaCerrarJornada" -> pantalla = "confirmar"
            "rutaCerrarJornadaConfirmar" -> {
                call("rutaCerrarJornada")
                aviso = "Jornada cerrada. El recorrido GPS se detuvo."
            }
            "rutaManual" -> call("external", mapOf("url" to "https://app.example/manual_preventa.html"))
            else -> throw IllegalStateException("Acción no reconocida: $action")
        }
        return render()
    }

    private fun render(): String {
        // The status decides the title, the note, and whether the card shows Start or Stop.
        val activo = gpsActivo()
        // Cancel sends "atras"; both cards are followed by the "simpleInicio" button.
        val view = if (pantalla == "confirmar") Ui.card(
            Ui.title("¿Cerrar la jornada?") +
                Ui.note("Se detendrá el recorrido GPS y terminará tu jornada de ruta.") +
                Ui.button("✓ Cerrar jornada", "rutaCerrarJornadaConfirmar") +
                Ui.button("Cancelar", "atras", secondary = true)
        ) else Ui.card(
            Ui.title(if (activo) "📍 GPS activo" else "GPS detenido") +
                Ui.note(if (activo) "Tu recorrido se está registrando." else "Inicia el GPS para registrar tu recorrido.") +
                (if (activo) Ui.button("Detener GPS", "rutaGpsDetener", secondary = true) else Ui.button("Iniciar GPS", "rutaGps")) +
                Ui.button("Pausar y cerrar app", "rutaPausarCerrar", secondary = true) +
                Ui.button("Cerrar jornada", "rutaCerrarJornada", secondary = true) +
                Ui.button("📖 Manual", "rutaManual", secondary = true)
        ) + Ui.button("Volver al pedido", "simpleInicio", secondary = true)
        // The notice card is added only when `aviso` is not blank.
        return Ui.page(
            "🚚 Ventas en ruta",
            "Empresa ${repo.terminal.empresa} · Bodega ${repo.terminal.bodega} · ${repo.empleado?.nombre}",
            (if (aviso.isBlank()) "" else Ui.card(Ui.note(aviso))) + view,
        )
    }
}
