/*
 * Turns an item-based content-type selector into an index-based one.
 */
package de.jalvonix.cuddmi

// Maps a list index to the content type of the item at that index.
class ChatItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Bad indices throw from the list.
        return contentType(items[index])
    }
}
