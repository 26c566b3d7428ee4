/*
 * Reuses MrdsWidget unchanged, configured only by the string "director".
 */
package bd.risala.mrds.widget

class DirectorWidget : MrdsWidget("director")
