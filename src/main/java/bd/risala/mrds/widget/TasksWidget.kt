/*
 * Reuses MrdsWidget unchanged, configured only by the string "tasks".
 */
package bd.risala.mrds.widget

class TasksWidget : MrdsWidget("tasks")
