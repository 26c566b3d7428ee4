/*
 * Checks in-app paths and URL origins before they are used as destinations.
 */
package bd.risala.mrds

/** নিরাপদ পাথ ও অরিজিন যাচাই। */
object Safe {
    private val PATH = Regex("^/(?!/)[A-Za-z0-9\\-_/]*$")
    /**
     * For example, "//x" or "/a b" becomes "/", and so does any path longer than 120 characters.
     */
    fun path(p: String?): String =
        if (p != null && p.length <= 120 && PATH.matches(p) && !p.contains('\\')) p else "/"

    /** শুধু ঠিক অরিজিন বা তার নিচের পাথ/কুয়েরি/ফ্র্যাগমেন্ট অনুমোদিত। */
    fun isOrigin(url: String?, origin: String): Boolean {
        if (url == null) return false
        // A longer host that only shares the origin's prefix is rejected.
        return url == origin || url.startsWith("$origin/") || url.startsWith("$origin?") || url.startsWith("$origin#")
    }
}
