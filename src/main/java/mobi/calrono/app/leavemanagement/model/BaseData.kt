package mobi.calrono.app.leavemanagement.model

/**
 * Common parent of the items a landing row holds (balances, holidays, cards, users on leave).
 */
open class BaseData
