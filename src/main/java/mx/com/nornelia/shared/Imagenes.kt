package mx.com.nornelia.shared

object Imagenes {
    /** URI data: de una foto en base64 (JPEG o PNG); "" si está vacía o no es una imagen conocida. */
    fun uri(foto: String): String {
        val texto = foto.trim()
        if (texto.startsWith("data:image/")) return texto
        // TO_BASE64 corta líneas: se quitan los espacios antes de decodificar.
        val base64 = texto.filterNot(Char::isWhitespace)
        val bytes = runCatching { Base64Codec.decode(base64) }.getOrNull() ?: return ""
        val tipo = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() -> "png"
            bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpeg"
            else -> return ""
        }
        return "data:image/$tipo;base64,$base64"
    }

    private val emojis = linkedMapOf(
        "refresco" to "🥤", "agua" to "💧", "leche" to "🥛", "pan" to "🍞", "queso" to "🧀", "cafe" to "☕",
        "café" to "☕", "cerveza" to "🍺", "pollo" to "🍗", "carne" to "🥩", "fruta" to "🍎", "dulce" to "🍬",
    )

    /** Emoji para un producto sin foto, según una palabra de su nombre. */
    fun emoji(nombre: String) = emojis.entries.firstOrNull { nombre.lowercase().contains(it.key) }?.value ?: "📦"
}
