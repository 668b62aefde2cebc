/*
 * Function object that accepts any value and always returns null.
 */
package de.jalvonix.cuddmi

private object ChatScreenItemsDefault : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
