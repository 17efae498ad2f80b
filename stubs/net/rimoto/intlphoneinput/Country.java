// Stands in for net.rimoto.intlphoneinput (international phone number input), which Maven Central
// does not serve. Members are the ones the app calls, under the names it calls them.
package net.rimoto.intlphoneinput;

import java.util.Locale;

/**
 * A country of the phone input: its ISO 3166 code and its international dialling code.
 */
public class Country {

    private final String iso;
    private final int dialCode;

    Country(String iso, int dialCode) {
        this.iso = iso;
        this.dialCode = dialCode;
    }

    /**
     * The country's two-letter ISO code, lower case.
     */
    public String getIso() {
        return iso;
    }

    int getDialCode() {
        return dialCode;
    }

    @Override
    public String toString() {
        return new Locale("", iso).getDisplayCountry() + " (+" + dialCode + ")";
    }
}
