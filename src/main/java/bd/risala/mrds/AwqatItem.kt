/*
 * One routine item: start and end as minutes after midnight (an end before its start runs past
 * midnight) and the activity's name.
 */
package bd.risala.mrds

data class AwqatItem(val start: Int, val end: Int, val activity: String)
