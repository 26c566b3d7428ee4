/*
 * One day's prayer-times routine: its date and day type, the day's exceptions as (kind, title), the
 * timetable items and the jamaat minute of each prayer (null where none is set).
 */
package bd.risala.mrds

data class Awqat(
    val date: String,
    val dayType: String,
    val exceptions: List<Pair<String, String>>,
    val items: List<AwqatItem>,
    val jamaat: Map<String, Int?>?,
)
