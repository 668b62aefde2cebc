/*
 * Adapts a Character key function to grid index form, keying each index by items[index].
 */
package de.jalvonix.cuddmi

class SearchGridItemKeyLookup(
    private val key: Function1<Character, Any>,
    private val items: List<Character>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
