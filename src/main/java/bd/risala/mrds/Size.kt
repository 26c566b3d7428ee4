/*
 * The three widget layout sizes, each with how many metric lines and rows fit in it.
 */
package bd.risala.mrds

enum class Size(val metrics: Int, val rows: Int) {
    SMALL(2, 0),
    MEDIUM(4, 2),
    LARGE(6, 6),
}
