/*
 * Singleton whose Nothing? return type permits null as its only result.
 */
package de.jalvonix.cuddmi

// Default content type that maps every item to null, so all items share one type.
object SearchGridItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
