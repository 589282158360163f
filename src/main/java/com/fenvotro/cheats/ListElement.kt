package com.fenvotro.cheats

class ListElement(var id: Long = 0L, var title: String? = null, var description: String? = null) {
    var createdAt: Int = 0
    var doneAt: Int = 0
    var isChecked = false

    // return String about this as text representation
    override fun toString(): String {
        // A null title gives the text "null".
        return this.title.toString()
    }

    companion object {
        // If our row don't exist
        const val WRONG_ID = -1L
    }
}
