package mx.com.nornelia.shared

object Actualizaciones {
    /** Compara versiones por partes numéricas: "1.0.10" > "1.0.9". Una parte que no es número lanza. */
    fun comparar(a: String, b: String): Int {
        val x = a.trim().split('.').map { it.toInt() }
        val y = b.trim().split('.').map { it.toInt() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Obliga solo si la versión publicada es más nueva que la instalada (1.0.1, la que muestra AppEngine). */
    fun obligatoria(update: Map<String, Any?>) = bool(update, "obligatoria") && comparar(text(update, "version"), "1.0.1") > 0
}
