/*
 * Turns an index into the content type of the chat at that position.
 */
package de.jalvonix.cuddmi

class ItemContentTypeAt(
  private val contentType: (Chat) -> Any?,
  private val items: List<Chat>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
