/*
 * Pairs each client action kind with a fixed path string; FAMILY_INVITE, GOTO_SCREEN and
 * JOIN_LABEL paths end in a slash, the others do not.
 */
package com.gallavio.clientactions

enum class ClientActionType(val path: String) {
    FAMILY_INVITE("/client-action/family/invite/"),
    GOTO_SCREEN("/client-action/screen/"),
    JOIN_LABEL("/client-action/label/join/"),
    EMAIL_VALIDATION("/client-action/validate/email"),
    PROMOTION("/client-action/promotion/open"),
    OPEN_WEB_VIEW("/client-action/webview/open"),
    PUZZLE_CHALLENGE("/client-action/puzzle"),
    ANALYTICS("/client-action/analytics"),

}
