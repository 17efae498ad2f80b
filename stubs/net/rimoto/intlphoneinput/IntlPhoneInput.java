// Stands in for net.rimoto.intlphoneinput (international phone number input), which Maven Central
// does not serve. Members are the ones the app calls, under the names it calls them: a country
// spinner and a number field, giving the number in international form (+<dial code><number>).
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {

    /** ISO code and dialling code of the countries offered, "iso:code" pairs. */
    private static final String COUNTRIES =
            "et:251,dj:253,er:291,ke:254,so:252,sd:249,ss:211,ug:256,tz:255,rw:250,eg:20,za:27,ng:234,"
            + "gh:233,ma:212,dz:213,tn:216,sa:966,ae:971,qa:974,kw:965,bh:973,om:968,ye:967,jo:962,"
            + "lb:961,il:972,tr:90,in:91,pk:92,cn:86,jp:81,kr:82,gb:44,ie:353,fr:33,de:49,it:39,es:34,"
            + "pt:351,nl:31,be:32,ch:41,at:43,se:46,no:47,dk:45,fi:358,pl:48,ru:7,ua:380,gr:30,us:1,"
            + "br:55,ar:54,mx:52,au:61";

    private final List<Country> countries = new ArrayList<>();
    private final Spinner countrySpinner;
    private final EditText phoneEditText;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (String entry : COUNTRIES.split(",")) {
            String[] pair = entry.split(":");
            countries.add(new Country(pair[0], Integer.parseInt(pair[1])));
        }
        countrySpinner = new Spinner(context);
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        phoneEditText = new EditText(context);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(countrySpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(phoneEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        selectIso(Locale.getDefault().getCountry().toLowerCase(Locale.ROOT));
    }

    public Spinner getCountrySpinner() {
        return countrySpinner;
    }

    public EditText getPhoneEditText() {
        return phoneEditText;
    }

    public Country getSelectedCountry() {
        return (Country) countrySpinner.getSelectedItem();
    }

    /**
     * The number in international form, or null when no number has been typed.
     */
    public String getNumber() {
        String digits = phoneEditText.getText().toString().replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        // A national trunk prefix 0 is not dialled after the country code.
        if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return "+" + getSelectedCountry().getDialCode() + digits;
    }

    /**
     * Takes a number in international form (the country is chosen from its dialling code) or a
     * national number for the selected country.
     */
    public void setNumber(String number) {
        if (number == null) {
            phoneEditText.setText("");
            return;
        }
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) {
            // The longest dialling code that starts the number wins.
            Country match = null;
            for (Country country : countries) {
                String code = String.valueOf(country.getDialCode());
                if (digits.startsWith("+" + code)
                        && (match == null || code.length() > String.valueOf(match.getDialCode()).length())) {
                    match = country;
                }
            }
            if (match != null) {
                countrySpinner.setSelection(countries.indexOf(match));
                phoneEditText.setText(digits.substring(String.valueOf(match.getDialCode()).length() + 1));
                return;
            }
        }
        phoneEditText.setText(digits);
    }

    /**
     * Selects the first country with this dialling code; an unknown code leaves the selection.
     */
    public void setDefaultByDialCode(int dialCode) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getDialCode() == dialCode) {
                countrySpinner.setSelection(i);
                return;
            }
        }
    }

    private void selectIso(String iso) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equals(iso)) {
                countrySpinner.setSelection(i);
                return;
            }
        }
    }
}
