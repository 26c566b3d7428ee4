/*
 * Reuses MrdsWidget unchanged, configured only by the string "awqat".
 */
package bd.risala.mrds.widget

class AwqatWidget : MrdsWidget("awqat")
