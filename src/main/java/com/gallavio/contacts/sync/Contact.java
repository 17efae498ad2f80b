/*
 * Holds the name fields as plain values and the phones and e-mails as lists that callers fill
 * directly through the getters. toVCard writes N, FN, TEL and EMAIL lines ending in CRLF, escaping
 * backslashes, semicolons and newlines. fromVCard splits each line at its first colon, unescapes
 * the value and routes it by property name. A card written by toVCard reads back with the same
 * values, except that empty names come back as null.
 */
package com.gallavio.contacts.sync;

import com.gallavio.common.pim.vcard.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as it is synced: its name, phone numbers and e-mail addresses, read from and written
 * to the address book and exchanged as a vCard 2.1.
 */
public class Contact {

    /** A value with its type (the ContactsContract type of a phone or e-mail row). */
    public static class Entry {
        public final String value;
        public final int type;

        public Entry(String value, int type) {
            this.value = value;
            this.type = type;
        }
    }

    private String displayName;
    private String givenName;
    private String familyName;
    private final List<Entry> phones = new ArrayList<>();
    private final List<Entry> emails = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public List<Entry> getPhones() {
        return phones;
    }

    public List<Entry> getEmails() {
        return emails;
    }

    /**
     * The vCard 2.1 of this contact. The phone and e-mail types travel as a TYPE parameter.
     */
    public String toVCard() {
        StringBuilder vcard = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        // Family name comes first, then given name, joined by an unescaped semicolon; a null part
        // is written empty, so a given name "Ann" with no family name gives "N:;Ann".
        vcard.append("N:").append(escape(familyName)).append(';').append(escape(givenName)).append("\r\n");
        vcard.append("FN:").append(escape(displayName)).append("\r\n");
        for (Entry phone : phones) {
            // The type is written as its number, so type 2 gives "TEL;TYPE=2:"; typeOf parses it
            // back.
            vcard.append("TEL;TYPE=").append(phone.type).append(':').append(escape(phone.value)).append("\r\n");
        }
        for (Entry email : emails) {
            vcard.append("EMAIL;TYPE=").append(email.type).append(':').append(escape(email.value)).append("\r\n");
        }
        return vcard.append("END:VCARD\r\n").toString();
    }

    /**
     * Reads a vCard as toVCard writes it; unknown properties are skipped.
     */
    public static Contact fromVCard(String vcard) throws ParseException {
        // Only the start is checked: leading whitespace is allowed and END:VCARD is not required.
        if (vcard == null || !vcard.trim().startsWith("BEGIN:VCARD")) {
            throw new ParseException("Not a vCard");
        }
        Contact contact = new Contact();
        // Accepts both CRLF and bare LF line ends.
        for (String line : vcard.split("\r?\n")) {
            // Lines without a colon, such as blank ones, are skipped. Because the split is at the
            // first colon, a value may itself contain colons.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            String value = unescape(line.substring(colon + 1));
            switch (nameAndParams[0].toUpperCase()) {
                case "FN":
                    // An empty FN becomes null, matching toVCard writing a null display name as
                    // empty.
                    contact.displayName = value.isEmpty() ? null : value;
                    break;
                case "N":
                    // The raw text is split again here, because the value unescaped above has
                    // already turned "\;" into a plain semicolon. The lookbehind splits only at
                    // unescaped semicolons, so "Doe\;Jr;Ann" gives family "Doe;Jr" and given
                    // "Ann". The limit of -1 keeps trailing empty parts, so "Doe;" leaves the
                    // given name null.
                    String[] parts = line.substring(colon + 1).split("(?<!\\\\);", -1);
                    contact.familyName = parts.length > 0 && !parts[0].isEmpty() ? unescape(parts[0]) : null;
                    contact.givenName = parts.length > 1 && !parts[1].isEmpty() ? unescape(parts[1]) : null;
                    break;
                case "TEL":
                    contact.phones.add(new Entry(value, typeOf(nameAndParams)));
                    break;
                case "EMAIL":
                    contact.emails.add(new Entry(value, typeOf(nameAndParams)));
                    break;
                default:
                    break;
            }
        }
        return contact;
    }

    /**
     * Checks the parameters after the property name, and the first one starting with TYPE= (in any
     * case) decides. A non-numeric value such as TYPE=HOME, or no TYPE parameter at all, gives 0.
     */
    private static int typeOf(String[] nameAndParams) {
        for (int i = 1; i < nameAndParams.length; i++) {
            if (nameAndParams[i].toUpperCase().startsWith("TYPE=")) {
                try {
                    return Integer.parseInt(nameAndParams[i].substring(5));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String escape(String value) {
        // Backslashes are escaped first, so the backslashes added for semicolons and newlines are
        // not doubled; for example "a;b" becomes "a\;b".
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace("\n", "\\n");
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only \n, \; and \\ are decoded. A backslash before any other character, or at the
            // very end, is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == ';' || next == '\\') {
                    out.append(next == 'n' ? '\n' : next);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
