/*
 * Singleton whose Nothing? return type permits null as its only result.
 */
package de.jalvonix.cuddmi

// Default lambda that maps every item to null.
object SearchGridItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
