package com.gallavio.common.pim.vcard;

/**
 * A vCard item (a contact or a group) that could not be read.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
