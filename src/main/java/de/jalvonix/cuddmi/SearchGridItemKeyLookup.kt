/*
 * Adapts a Character key function to grid index form, keying index p1 by items[p1].
 */
package de.jalvonix.cuddmi

class SearchGridItemKeyLookup(
    private val key: Function1<Character, Any>,
    private val items: List<Character>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
