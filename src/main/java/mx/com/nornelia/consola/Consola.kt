// Anfitrión de ejemplo: hace en una PC la parte de la app del teléfono. Guarda datos en una carpeta, se
// conecta a MariaDB por JDBC, responde los servicios web con archivos de stubs/servicios y usa la consola
// como pantalla: cada línea "accion {json}" es un toque o un formulario enviado, y se imprime el HTML.
package mx.com.nornelia.consola

import mx.com.nornelia.shared.AppEngine
import mx.com.nornelia.shared.Json
import mx.com.nornelia.shared.Plataforma
import mx.com.nornelia.shared.int
import mx.com.nornelia.shared.text
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.URI
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.HexFormat
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the phone app. It keeps a key-value map in datos/valores.json and opens a MariaDB
 * connection only through iniciar. It answers "http" from files under servicios and prints
 * external URLs and scan requests instead of acting on them.
 */
class PlataformaConsola(
    private val datos: File,
    private val servicios: File,
    private val salida: PrintStream = System.out,
) : Plataforma {
    /**
     * Set only by the "finish" op; main checks it before reading each console line, so the loop
     * stops after the event that called finish.
     */
    var terminado = false
    /**
     * Stays null until iniciar connects, and "detener" or an offline failure sets it back to null;
     * bd() turns the null into an IllegalStateException for "query" and "execute".
     */
    private var conexion: Connection? = null
    /**
     * Toggled by the ruta GPS ops and reported as "activo"; it is kept in memory, so it starts
     * false on every run.
     */
    private var gps = false
    /**
     * Holds the last id sent with "rutaEmpleadoActual".
     */
    private var empleado = ""
    /**
     * Recomputed on each access, so it always points at valores.json inside the current datos
     * folder.
     */
    private val valores get() = File(datos, "valores.json")

    /**
     * A missing file reads as an empty map, so "get" answers "" for any key until the first "set".
     */
    private fun leer(): Map<String, Any?> = if (valores.exists()) Json.obj(valores.readText()) else emptyMap()

    /**
     * mkdirs lets the first "set" work on a fresh folder. Each "set" reads the whole map, adds or
     * replaces one key and rewrites the file.
     */
    private fun guardar(m: Map<String, Any?>) { datos.mkdirs(); valores.writeText(Json.stringify(m)) }

    private fun bd() = checkNotNull(conexion) { "Sin conexión a la base de datos" }

    /**
     * Parses json into a map, dispatches on op and returns the result as JSON text. "http" returns
     * the stub file's text directly, and an unknown op throws IllegalArgumentException.
     */
    override fun call(op: String, json: String): String {
        val p = Json.obj(json)
        val r: Any? = when (op) {
            "get" -> mapOf("value" to leer().text(p.text("key")))
            "set" -> guardar(leer() + (p.text("key") to p["value"])).let { emptyMap<String, Any?>() }
            "now" -> LocalDateTime.now().let {
                // Date and time come from one reading of the clock, formatted separately, so both
                // always belong to the same instant.
                mapOf("fecha" to it.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "hora" to it.format(DateTimeFormatter.ofPattern("HH:mm:ss")))
            }
            "device" -> File(datos, "dispositivo").let {
                // The random id is written once and read back on later runs, so "device" stays
                // stable per datos folder; trim drops a trailing newline if the file was edited by
                // hand.
                if (!it.exists()) { datos.mkdirs(); it.writeText(UUID.randomUUID().toString()) }
                mapOf("id" to it.readText().trim())
            }
            "uuid" -> mapOf("id" to UUID.randomUUID().toString())
            "os" -> mapOf("name" to "consola")
            "external" -> salida.println("Abrir: ${p.text("url")}").let { emptyMap<String, Any?>() }
            "scan" -> salida.println("Escanear: ${p.text("purpose").ifEmpty { "código" }}").let { emptyMap<String, Any?>() }
            "finish" -> { terminado = true; emptyMap<String, Any?>() }
            "iniciar" -> iniciar(p)
            "detener" -> { conexion?.close(); conexion = null; emptyMap<String, Any?>() }
            "query" -> bd().createStatement().use { st ->
                st.executeQuery(p.text("sql")).use { rs ->
                    val md = rs.metaData
                    // Builds one map per row, keyed by column label. Numbers and byte arrays pass
                    // through, Booleans become 1 or 0, and any other type, such as a date column,
                    // is read back with getString.
                    buildList {
                        while (rs.next()) add((1..md.columnCount).associate { i ->
                            md.getColumnLabel(i) to when (val v = rs.getObject(i)) {
                                // SQL NULL stays null, so Json writes null and text() later reads
                                // it as "".
                                null -> null
                                is Number, is ByteArray -> v
                                is Boolean -> if (v) 1 else 0
                                else -> rs.getString(i)
                            }
                        })
                    }
                }
            }
            "execute" -> bd().createStatement().use { mapOf("filas" to it.executeUpdate(p.text("sql"))) }
            "conexionQr" -> Json.obj(p.text("codigo"))
            "rutaEmpleadoActual" -> { empleado = p.text("id"); emptyMap<String, Any?>() }
            "rutaGpsStatus" -> mapOf("activo" to gps)
            "rutaGpsIniciar" -> { gps = true; mapOf("activo" to gps) }
            "rutaGpsDetener", "rutaCerrarJornada" -> { gps = false; mapOf("activo" to gps) }
            "rutaClienteQrLeer" -> {
                // Expected shape is "EC-CLIENTE-1:<id>:<hex HMAC>"; for example
                // "EC-CLIENTE-1:42:<hex>" answers id 42.
                val partes = p.text("codigo").split(":")
                // The key comes in "clave" as hex; an invalid hex string makes parseHex throw
                // before any check.
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(HexFormat.of().parseHex(p.text("clave")), "HmacSHA256")) }
                // The HMAC-SHA256 of the id text is compared as hex with case ignored. Any
                // mismatch, a wrong part count or a non-numeric id throws
                // IllegalArgumentException, which main prints as an error.
                require(partes.size == 3 && partes[0] == "EC-CLIENTE-1" && partes[1].toLongOrNull() != null &&
                    HexFormat.of().formatHex(mac.doFinal(partes[1].toByteArray())).equals(partes[2], ignoreCase = true)) { "Código QR de cliente no válido" }
                mapOf("id" to partes[1].toLong())
            }
            "http" -> URI(p.text("url")).let { u ->
                val f = File(servicios, u.host + u.path)
                check(f.isFile) { "Sin respuesta de ${u.host}${u.path}" }
                // Returns from call itself, skipping the Json.stringify at the end, because the
                // stub file already holds the response text.
                return f.readText()
            }
            else -> throw IllegalArgumentException("Operación no disponible: $op")
        }
        return Json.stringify(r)
    }

    // Un intento fallido conserva la conexión que funcionaba; fuera de línea la cierra, pues el motor cambia de perfil.
    private fun iniciar(p: Map<String, Any?>): Map<String, Any?> {
        // This is a DriverManager-wide setting, so it also limits every later connection attempt
        // in the process to five seconds.
        DriverManager.setLoginTimeout(5)
        return try {
            // The port defaults to 3306 when "puerto" is missing or not a number.
            val nueva = DriverManager.getConnection(
                "jdbc:mariadb://${p.text("host")}:${p.int("puerto", 3306)}/${p.text("baseDatos")}", p.text("usuario"), p.text("clave"))
            // The old connection is closed only after the new one opens, so a failed attempt
            // leaves it untouched.
            conexion?.close(); conexion = nueva
            emptyMap()
        } catch (e: SQLException) {
            // SQLSTATE class "08" marks connection exceptions. Any other failure, such as rejected
            // credentials, is rethrown and the current connection is kept.
            if (e.sqlState?.startsWith("08") != true) throw e
            conexion?.close(); conexion = null
            mapOf("fuera_linea" to true)
        }
    }
}

/**
 * Builds the console host and engine, then renders the start event and the update check. After
 * that it feeds each console line to the engine as an event until input ends or the app calls
 * finish.
 */
fun main() {
    fun ajuste(nombre: String, defecto: String) = System.getProperty(nombre) ?: System.getenv(nombre) ?: defecto
    // An autoflushing UTF-8 stream on the real stdout prints accents and emoji regardless of the
    // default charset and shows each screen at once.
    val salida = PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8)
    val plataforma = PlataformaConsola(File(ajuste("NORNELIA_DATOS", "datos")), File(ajuste("NORNELIA_SERVICIOS", "stubs/servicios")), salida)
    val engine = AppEngine(plataforma)
    // Prints the returned HTML when it is not null, and turns any exception into an "Error:" line
    // so one bad event does not end the loop.
    fun mostrar(f: () -> String?) = try { f()?.let(salida::println) } catch (e: Exception) { salida.println("Error: ${e.message ?: e}") }
    mostrar { engine.event("inicio", "{}") }
    // The update check goes through the same "http" op, so without the stub file it prints an
    // error line and startup continues.
    mostrar { engine.recibirActualizacionInicio(plataforma.call("http", Json.stringify(mapOf("url" to "https://app.example/descargas/version_preventa.json")))) }
    val entrada = System.`in`.bufferedReader(Charsets.UTF_8)
    while (!plataforma.terminado) {
        // readLine returns null at end of input, which ends the loop even if finish was never
        // called.
        val linea = entrada.readLine()?.trim() ?: break
        if (linea.isEmpty()) continue
        // The first word is the event name and the rest its JSON. For example, `ir
        // {"pantalla":"venta"}` sends "ir" with that object, and a line without a space or JSON
        // sends "{}".
        mostrar { engine.event(linea.substringBefore(' '), linea.substringAfter(' ', "").ifBlank { "{}" }) }
    }
}
