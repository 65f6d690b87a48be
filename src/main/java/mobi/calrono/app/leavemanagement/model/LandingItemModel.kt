/*
 * Pairs a type label with its BaseData items and an optional parent type.
 */
package mobi.calrono.app.leavemanagement.model

data class LandingItemModel(var type: String, var data: ArrayList<BaseData>, var parentType: String = "")
