/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.example.tanqueblue

internal object DefaultContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
