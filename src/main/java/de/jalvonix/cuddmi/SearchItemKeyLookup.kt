/*
 * Adapts a Character key function to index form, returning the key of items[index].
 */
package de.jalvonix.cuddmi

class SearchItemKeyLookup(
    private val key: Function1<Character, Any>,
    private val items: List<Character>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key.invoke(items[index])
    }
}
