/*
 * Adapts an item-based content-type function to an index-based one through items[index]; an index
 * outside the list throws.
 */
package com.example.tanqueblue

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
