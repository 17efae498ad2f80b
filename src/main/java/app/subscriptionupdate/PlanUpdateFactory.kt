package app.subscriptionupdate

/**
 * Factory interface for PlanUpdate objects
 */
interface PlanUpdateFactory {

    /**
     * Return the proper PlanUpdate object depending on the payment type.
     */
    fun forPaymentType(paymentType: String): PlanUpdate

    /**
     * Returns the default plan update
     */
    fun getDefaultUpdate(): PlanUpdate
}
