/*
 * Wraps five captured values as a one-argument function that passes them, plus the given AppData,
 * to AppModel.runLambda.
 */
package de.jalvonix.cuddmi

class AppModelExternalSyntheticLambda2(
    private val gift: Gift,
    private val number: Int,
    private val first: String,
    private val second: String,
    private val message: Message,
) : kotlin.jvm.functions.Function1<AppData, Any?> {
    override fun invoke(p1: AppData): Any? =
        AppModel.runLambda(gift, number, first, second, message, p1)
}
