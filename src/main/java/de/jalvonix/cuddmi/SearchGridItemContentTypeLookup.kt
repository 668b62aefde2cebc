/*
 * Adapts a Character content-type function to grid index form; the type of items[index] may be
 * null.
 */
package de.jalvonix.cuddmi

class SearchGridItemContentTypeLookup(
    private val contentType: Function1<Character, Any?>,
    private val items: List<Character>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
