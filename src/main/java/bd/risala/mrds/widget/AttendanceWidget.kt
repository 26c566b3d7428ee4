/*
 * Reuses MrdsWidget unchanged, configured only by the string "attendance".
 */
package bd.risala.mrds.widget

class AttendanceWidget : MrdsWidget("attendance")
