package chat.anti.newiap

/**
 * The one-month super powers trial: the store product that sells it.
 */
class SuperPowerTrial(
    val sku: String?
)
