/*
 * Station record whose toString shows its title as display text.
 */
package com.dorrevex.electrowidget

data class Station(
    var id: String,
    var name: String,
    var title: String,
    var coord: String
) {
    override fun toString(): String {
        return title
    }
}
