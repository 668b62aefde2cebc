/*
 * Adapts a Character content-type function to index form, returning items[p1]'s content type,
 * which may be null.
 */
package de.jalvonix.cuddmi

class SearchItemContentTypeLookup(
    private val contentType: Function1<Character, Any?>,
    private val items: List<Character>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
