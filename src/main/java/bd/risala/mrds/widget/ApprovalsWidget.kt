/*
 * Reuses MrdsWidget unchanged, configured only by the string "approvals".
 */
package bd.risala.mrds.widget

class ApprovalsWidget : MrdsWidget("approvals")
