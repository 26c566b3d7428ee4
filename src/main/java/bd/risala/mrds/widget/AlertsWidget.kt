/*
 * Reuses MrdsWidget unchanged, configured only by the string "alerts".
 */
package bd.risala.mrds.widget

class AlertsWidget : MrdsWidget("alerts")
