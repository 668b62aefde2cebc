/*
 * Singleton function object whose Nothing? return type permits only null.
 */
package de.jalvonix.cuddmi

// Default lambda that maps every item to null.
object SearchItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
