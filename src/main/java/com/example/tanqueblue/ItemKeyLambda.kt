/*
 * Turns a per-item key function into a per-index one: index i gets key(items[i]).
 */
package com.example.tanqueblue

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
