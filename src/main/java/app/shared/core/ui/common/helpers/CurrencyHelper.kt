package app.shared.core.ui.common.helpers

/** Where the organisation's currency symbol goes beside an amount. */
object CurrencyHelper {
    /** After the amount only when the organisation says so; before it when that is unknown. */
    fun isPostfixCurrencyShown(hasPostfixCurrency: Boolean?): Boolean = hasPostfixCurrency == true
}
