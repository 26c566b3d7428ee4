/*
 * Private mode: hide money amounts, and hide the rows that carry people's names.
 */
package bd.risala.mrds

data class Privacy(val hideAmounts: Boolean, val hideNames: Boolean)
