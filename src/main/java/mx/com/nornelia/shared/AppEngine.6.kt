package mx.com.nornelia.shared

class AppEngine(private var data: Map<String, Any?>) {

    private data class ReportData(
        val title: String,
        val rows: List<Map<String, Any?>>,
        val columns: List<Pair<String, String>>,
        val tipo: String = ""
    )

    companion object {
        /**
         * Render a quantity for display: blank values count as zero, and trailing zeros
         * after the decimal point are stripped together with a dangling point.
         */
        private fun renderQty(data: Map<String, Any?>, key: String): String {
            val raw = data.text(key).ifBlank { "0" }
            // Zeros are trimmed before the point, so a rendered "2.500" becomes "2.5" and "3.000"
            // becomes "3".
            return Decimal.parse(raw).sql().trimEnd('0').trimEnd('.')
        }
    }

    private fun searchKey(value: String): String {
        // Lowercasing comes first so the mapping below also covers capitals, turning "Ñ" into "n".
        val lowered = value.lowercase()
        // Normalise accented Latin letters to their base letter for accent-insensitive searching.
        val mapped = lowered.map { c ->
            when (c) {
                'á' -> 'a'; 'é' -> 'e'; 'í' -> 'i'; 'ó' -> 'o'; 'ú' -> 'u'; 'ü' -> 'u'; 'ñ' -> 'n'
                else -> c
            }
        }
        // Drop combining diacritical marks.
        return mapped.filterNot { it in '\u0300'..'\u036F' }.joinToString("")
    }
}
