/*
 * One labelled figure of a widget: a numeric value of some kind (count, percent, money), or a
 * ready text, with an optional tone.
 */
package bd.risala.mrds

data class Metric(
    val key: String,
    val label: String,
    val value: Double?,
    val kind: String,
    val text: String?,
    val tone: String?,
)
