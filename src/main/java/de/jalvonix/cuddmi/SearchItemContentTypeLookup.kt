/*
 * Adapts a Character content-type function to index form, returning items[index]'s content type,
 * which may be null.
 */
package de.jalvonix.cuddmi

class SearchItemContentTypeLookup(
    private val contentType: Function1<Character, Any?>,
    private val items: List<Character>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
