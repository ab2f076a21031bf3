/*
 * Groups the three priced actions that IAPResponse parses from the actionPrices entry.
 */
package chat.anti.newiap

class ActionPrices (
    val setOwnedAvatar: SetOwnedAvatar,
    val setColor: SetColor,
    val getSP1MTrial: SuperPowerTrial
)
