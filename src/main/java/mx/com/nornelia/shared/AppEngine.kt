package mx.com.nornelia.shared

class AppEngine(private val platform: Plataforma) {

    private val repo = Repositorio(Database(platform))
    /**
     * The lambda reads active on each call, not the value at construction.
     */
    private val rutaVentas by lazy { VentasRuta(repo, platform) { active } }
    private var imagenBuscando = false
    private var updateChecked = false
    private val reports = Reportes(repo.db)
    private val stock = Stock(repo)
    private val simple by lazy { OperacionSimple(repo, platform, { active }, "preventa") }
    private val gestionProductos = GestionProductos(repo)
    private var imagenSeleccionada = ""
    private var imagenBusqueda = ""
    private var imagenResultados = emptyList<Map<String, Any?>>()
    private var movimientosOpciones = emptyMap<String, Any?>()
    private var movimientosDocumento = ""
    private var productoFoto = ""
    private var productoStock = emptyList<Map<String, Any?>>()
    private var productoStockError = ""
    private var fotoProductoDestino = emptyMap<String, Any?>()
    private val catalogos = Catalogos(repo)

    private var productoDraft = emptyMap<String, Any?>()

    private var ventaContext = emptyMap<String, Any?>()

    private var pendingPrint = ""

    private var route = "conexiones"
    private var data = emptyMap<String, Any?>()
    private var filter = emptyMap<String, Any?>()
    private val history = mutableListOf<Pair<String, Map<String, Any?>>>()
    private var lastRows = emptyList<Map<String, Any?>>()
    private var lastTitle = ""
    private var lastColumns = emptyList<Pair<String, String>>()
    private var mensaje = ""
    private var active = ""
    private var invoiceHtml = ""
    private var reporteDocumento = ""
    private val chatLog = mutableListOf<String>()
    private var update = emptyMap<String, Any?>()

    // Caché de reportes por clave de reporte.
    private class ReportData(
        val titleBase: String,
        val rows: MutableList<Map<String, String>>,
        val columns: List<Pair<String, String>>,
        val more: String,
        val retorno: String,
        val params: Map<String, String>,
    )
    private val reportCache = LinkedHashMap<String, ReportData>()

    // Fragmento JSON de la conversación abierta; vacío si la ruta actual no es el chat.
    fun chatFragment(): String {
        if (route != "conversacion") return Json.stringify(mapOf("jid" to "", "owner" to "", "html" to ""))
        // Read outside the try, so a chatStatus failure propagates instead of becoming an error
        // fragment.
        val owner = text(Json.obj(call("chatStatus")), "usuario")
        return try {
            val rows = rows(Json.parse(call("chatHistory", mapOf("jid" to text(data, "jid")))))
            Json.stringify(mapOf("jid" to text(data, "jid"), "owner" to owner, "html" to mensajesChat(rows)))
        } catch (e: Exception) { Json.stringify(mapOf("jid" to text(data, "jid"), "owner" to owner, "error" to (e.message ?: "Chat desconectado"))) }
    }

    private fun mensajesChat(rows: List<Map<String, Any?>>) = ChatUi.mensajes(rows, text(data, "jid"))

    fun buscarRuta(texto: String, linea: Int, clientes: Boolean): String {
        // The login check runs first, so a missing session is reported before any license request.
        logged()
        paid()
        return rutaVentas.buscar(texto, linea, clientes)
    }

    fun sugerenciasProductos(texto: String): String {
        logged(); paid(); require(texto.length <= 255) { "La búsqueda es demasiado larga" }
        return Json.stringify(mapOf("rows" to gestionProductos.buscar(texto)))
    }

    private fun call(op: String, p: Map<String, Any?> = emptyMap()): String = platform.call(op, Json.stringify(p))
    private fun get(key: String) = text(Json.obj(call("get", mapOf("key" to key))), "value")
    private fun set(key: String, value: String) { call("set", mapOf("key" to key, "value" to value)) }
    private fun profiles() = get("profiles").takeIf { it.isNotBlank() }?.let { rows(Json.parse(it)) } ?: emptyList()
    private fun today() = text(Json.obj(call("now")), "fecha")
    // Cambia de ruta; con push guarda la ruta actual en el historial si es distinta.
    private fun open(to: String, args: Map<String, Any?> = emptyMap(), push: Boolean = true) {
        // The previous route is saved with its data. Reopening the current route adds no
        // duplicate, and push=false replaces it without recording.
        if (push && to != route) history += route to data
        route = to; data = args; mensaje = ""
    }

    // Licencia: si la guardada está activa y sin vencer se usa tal cual; si no (o con force),
    // se consulta de nuevo por el id del dispositivo y se guarda la respuesta.
    private fun checkLicense(force: Boolean = false): Map<String, Any?> {
        val cached = get("license").takeIf { it.isNotEmpty() }?.let { Json.obj(it) }.orEmpty()
        // Reuse needs activa plus an expiry whose first 10 characters compare, as strings, at or
        // after today, so the expiry day itself still counts. This ordering holds only when both
        // dates share one zero-padded, year-first format.
        if (!force && bool(cached, "activa") && text(cached, "vence").take(10) >= today()) return cached
        val id = text(Json.obj(call("device")), "id")
        // Every fetched response is stored, even an inactive one. A stored license that is not
        // activa is fetched again on the next check.
        return Json.obj(call("http", mapOf("url" to "https://licencias.example/api/tv_validar_licencia.php?id_dispositivo=$id"))).also { set("license", Json.stringify(it)) }
    }

    /**
     * Case-insensitive whole word: "Licencia TV" becomes "Licencia MiTienda", but "TVs" is left
     * unchanged.
     */
    private fun licenciaTexto(text: String) = Regex("(?i)\\btv\\b").replace(text, "MiTienda")

    /**
     * A cached license passes only if it also carries ok, which the reuse test above never checks.
     */
    private fun paid() { val l = checkLicense(); require(bool(l, "ok") && bool(l, "activa")) { "Suscripción requerida. Abre Licencia y actualiza su estado." } }
    private fun logged() { require(repo.empleado != null) { "Inicia sesión con tu clave de empleado" } }

}
