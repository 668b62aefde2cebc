/*
 * Adapts a Character key function to index form, returning the key of items[p1].
 */
package de.jalvonix.cuddmi

class SearchItemKeyLookup(
    private val key: Function1<Character, Any>,
    private val items: List<Character>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key.invoke(items[p1])
    }
}
