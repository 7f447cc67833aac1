package mx.com.nornelia.shared

/**
 * La app anfitriona la implementa: almacenamiento, HTTP, cámara, GPS y la conexión a la base de datos.
 * Recibe y responde texto JSON ("" o "{}" cuando no tiene nada que decir).
 */
interface Plataforma {
    fun call(op: String, json: String): String
}
