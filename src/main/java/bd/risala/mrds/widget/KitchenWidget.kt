/*
 * Reuses MrdsWidget unchanged, configured only by the string "kitchen".
 */
package bd.risala.mrds.widget

class KitchenWidget : MrdsWidget("kitchen")
