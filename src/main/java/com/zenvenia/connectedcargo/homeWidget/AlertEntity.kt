package com.zenvenia.connectedcargo.homeWidget

/**
 * The "alertCountData" JSON the widgets show; Gson fills it, and a missing field stays null.
 */
class AlertEntity {
    var temperature: String? = null
    var humidity: String? = null
    var door: String? = null
}
