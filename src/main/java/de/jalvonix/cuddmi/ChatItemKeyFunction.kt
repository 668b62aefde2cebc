/*
 * Lets index-based callers reuse an item-based key selector.
 */
package de.jalvonix.cuddmi

// Maps a list index to the key of the item at that index.
class ChatItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Bad indices throw from the list.
        return key(items[index])
    }
}
