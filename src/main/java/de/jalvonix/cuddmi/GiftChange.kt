/*
 * Wraps the captured gift, quantity, chat and message as a one-argument function that
 * passes them, plus the given AppData, to AppModel.applyGift.
 */
package de.jalvonix.cuddmi

class GiftChange(
    private val gift: Gift,
    private val quantity: Int,
    private val chatId: String,
    private val message: Message,
) : (AppData) -> AppData {
    override fun invoke(data: AppData): AppData =
        AppModel.applyGift(gift, quantity, chatId, message, data)
}
