/*
 * Holds one widget's id, state, metrics, rows, optional note and link.
 */
package bd.risala.mrds

data class Widget(
  val id: String,
  val state: String,
  val metrics: List<Metric>,
  val rows: List<RowItem>,
  val note: String?,
  val link: String,
)
