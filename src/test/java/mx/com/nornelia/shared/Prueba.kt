/*
 * Shared fixture for the engine tests. Before each test it creates a console platform whose data
 * lives in a JUnit temp folder and whose output goes to `salida`. It then connects with `perfil`
 * and replays the seed script, so every test starts from the same rows. The helpers wrap the
 * platform's JSON protocol: `sql` and `consulta` send raw statements, `ev` sends engine events,
 * and `guardado` reads stored keys.
 */
package mx.com.nornelia.shared

import mx.com.nornelia.consola.PlataformaConsola
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Base de las pruebas: el anfitrión de consola sobre MariaDB cargada de nuevo desde stubs/pos.sql. */
abstract class Prueba {
    @TempDir
    lateinit var carpeta: File
    /**
     * Collects everything the platform prints, such as "Abrir: <url>" lines, for assertions.
     */
    val salida = ByteArrayOutputStream()
    lateinit var plataforma: PlataformaConsola
    lateinit var engine: AppEngine

    /**
     * Used both to start the platform connection and as the payload of `conexionGuardar` when
     * logging in.
     */
    val perfil = mapOf(
        "descripcion" to "Local", "host" to "127.0.0.1", "puerto" to 3306,
        "usuario" to "nornelia", "clave" to "nornelia", "baseDatos" to "nornelia",
    )

    @BeforeEach
    fun preparar() {
        plataforma = PlataformaConsola(File(carpeta, "datos"), File("stubs/servicios"), PrintStream(salida, true, Charsets.UTF_8))
        plataforma.call("iniciar", Json.stringify(perfil))
        // Lines starting with "--" are dropped and statements are split on ";" followed by a
        // newline. So every statement in the seed file must end its line with ";", and a ";"
        // ending a line inside a statement would split it.
        File("stubs/pos.sql").readLines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
            .split(";\n").filter { it.isNotBlank() }.forEach { sql(it) }
        engine = AppEngine(plataforma)
    }

    fun sql(sentencia: String) = plataforma.call("execute", Json.stringify(mapOf("sql" to sentencia)))

    fun consulta(sentencia: String) = rows(Json.parse(plataforma.call("query", Json.stringify(mapOf("sql" to sentencia)))))

    fun ev(accion: String, valor: Map<String, Any?> = emptyMap()) = engine.event(accion, Json.stringify(valor))

    /**
     * Returns the "value" text stored under the key.
     */
    fun guardado(clave: String) = Json.obj(plataforma.call("get", Json.stringify(mapOf("key" to clave)))).text("value")

    /** Guarda la conexión local y entra con la clave dada. */
    fun entrar(pin: String = "1234"): String {
        ev("conexionGuardar", perfil)
        return ev("login", mapOf("pin" to pin))
    }
}
