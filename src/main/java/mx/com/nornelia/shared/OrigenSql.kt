/*
 * Looks up fixed SQL statements by name for callers to run through Database.
 */
package mx.com.nornelia.shared

/** Sentencias con nombre; cada %s es un parámetro de Database. */
object OrigenSql {
    private val sentencias = mapOf(
        "VentaTouchTemporalMovilService_3" to "SELECT codigo,descripcion,kgmpza,linea,presentacion,tiva,proveedor,modelo,productofraccionario,preciocostoreal,costopromedio,entregarenventanilla,ieps,tasaieps,claveproductosat,clavedeunidadsat,tipoiva,isr,tasaisr,descripcionlarga FROM almacen WHERE codigo=%s LIMIT 1",
        "FacturaPrinterMovil_2" to "SELECT idempresa FROM {tabla} WHERE id=%s LIMIT 1",
    )

    /**
     * An unknown name throws IllegalArgumentException; a placeholder such as {tabla} is returned
     * as it stands.
     */
    fun get(name: String) = sentencias[name] ?: throw IllegalArgumentException("Sentencia no encontrada: $name")
}
