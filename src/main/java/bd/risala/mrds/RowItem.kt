/*
 * An immutable display row with optional sub-text, value, tone and link.
 */
package bd.risala.mrds

data class RowItem(val key: String, val label: String, val sub: String?, val value: String?, val tone: String?, val link: String?)
