/*
 * Pairs an employee's numeric id with a display name, with data-class value equality.
 */
package mx.com.nornelia.shared

data class Empleado(val id: Long, val nombre: String)
