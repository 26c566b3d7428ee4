/*
 * Reuses MrdsWidget unchanged, configured only by the string "finance".
 */
package bd.risala.mrds.widget

class FinanceWidget : MrdsWidget("finance")
