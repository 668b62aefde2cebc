/*
 * Returns null for any argument, giving every item one shared content type.
 */
package de.jalvonix.cuddmi

object NullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
