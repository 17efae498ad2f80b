package com.gallavio.contacts.sync;

import com.gallavio.common.pim.vcard.ParseException;
import com.gallavio.util.Logger;

public class GroupParser {

    private long groupKey = -1;

    /**
     * Parses a group item. Parsing is not implemented.
     * @param group the group item, in vcard format
     * @throws ParseException always
     */
    public void parseGroup(byte[] group) throws ParseException {

        if (Logger.isLoggable(3)) {
            Logger.trace("Group", "Parsing group");
        }

        // Thrown on every call, so callers must handle ParseException for each group item.
        throw new ParseException("Not implemented");
    }
}
