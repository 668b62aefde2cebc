/*
 * Singleton function object whose Nothing? return type permits only null.
 */
package de.jalvonix.cuddmi

// Default content type that maps every item to null, so all items share one type.
object SearchItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
