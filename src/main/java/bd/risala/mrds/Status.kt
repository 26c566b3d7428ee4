/*
 * The session and sync state that a widget shows beside its data.
 */
package bd.risala.mrds

data class Status(val signedOut: Boolean, val offline: Boolean, val lastAttemptFailed: Boolean)
