package com.gallavio.client.engine;

/**
 * ClientAction represents action that the client needs to take.
 *
 */
public enum ClientAction {

    /**
     * Reordering these constants changes the ordinal() value of each one.
     */
    FAMILY_INVITE,

    GOTO_SCREEN,

    JOIN_LABEL,

    EMAIL_VALIDATION,

    PROMOTION,

    OPEN_WEB_VIEW,

    /**
     * Unknown action represents action we do not recognize.
     */
    UNSUPPORTED,

    PUZZLE_CHALLENGE;
}
