/*
 * Lists, describes, adds and deletes rows of four catalog tables chosen by tipo, running SQL
 * through Repositorio's database. Writes first call repo.autorizar with GestionProductos.EDITAR.
 */
package mx.com.nornelia.shared

class Catalogos(private val repo: Repositorio) {
    // Each tipo's table with its key and description columns (lineas and modelos as Repositorio reads them).
    private val tablas = mapOf(
        "linea" to Triple("lineas", "numero", "descripcion"), "modelo" to Triple("modelos", "numero", "descripcion"),
        "clavedeunidadsat" to Triple("clavedeunidadsat", "clave", "descripcion"),
        "claveproductosat" to Triple("claveproductosat", "clave", "descripcion")
    )

    /**
     * Returns up to 100 rows whose key or description contains buscar, sorted by description. The
     * key is cast to text so every table answers the same "clave" string; an unknown tipo throws
     * from getValue.
     */
    fun lista(tipo: String, buscar: String): List<Row> {
        val (t, c, d) = tablas.getValue(tipo)
        return repo.db.query("SELECT CAST($c AS CHAR) clave, $d descripcion FROM $t WHERE $c LIKE %s OR $d LIKE %s ORDER BY $d LIMIT 100", "%$buscar%", "%$buscar%")
    }

    fun descripcion(tipo: String, id: String): String {
        val (t, c, d) = tablas.getValue(tipo)
        // single() throws when the id matches no row or more than one.
        return repo.db.query("SELECT $d descripcion FROM $t WHERE $c=%s", id).single().text("descripcion")
    }

    fun agregar(tipo: String, nombre: String, clave: String) {
        // Only the description column is inserted; the key column is never given a value here.
        val (t, _, d) = tablas.getValue(tipo)
        repo.autorizar(GestionProductos.EDITAR, clave)
        repo.db.execute("INSERT INTO $t ($d) VALUES (%s)", nombre)
    }

    fun eliminar(tipo: String, id: String, clave: String) {
        val (t, c, _) = tablas.getValue(tipo)
        repo.autorizar(GestionProductos.EDITAR, clave)
        repo.db.execute("DELETE FROM $t WHERE $c=%s", id)
    }
}
