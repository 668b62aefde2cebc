/*
 * Turns an index into the key of the chat at that position.
 */
package de.jalvonix.cuddmi

class ItemKeyAt(private val key: (Chat) -> Any, private val items: List<Chat>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
