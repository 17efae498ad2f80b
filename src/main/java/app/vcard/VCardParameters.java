/*
 * Collects the parameters of one vCard property into two maps: names starting with "X-" go to
 * extensionParams, everything else to params after normalising. TYPE values become keys of their
 * own and are also kept under "TYPE", while bare encoding names and value kinds are filed under
 * "ENCODING" and "VALUE". The getters read back single entries from params only.
 */
package app.vcard;

import java.util.HashMap;

public class VCardParameters
{
    protected HashMap params;
    protected HashMap extensionParams;

    public VCardParameters()
    {
        params = new HashMap();
        extensionParams = new HashMap();
    }

    public void addParameter(String name, String value)
    {
        // A null name throws NullPointerException here, because equals is called on it.
        if (name.equals("TYPE")) {
            // Each TYPE value becomes a key with a null value, so hasParameter can test it; "TYPE"
            // keeps only the latest. After HOME then WORK, the keys are HOME, WORK and TYPE=WORK,
            // and count() returns 3.
            params.put(value, null);
            params.put("TYPE", value);
        }else if (name.equals("7BIT")|name.equals("8BIT")|name.equals("QUOTED-PRINTABLE")|name.equals("BASE64")) {
            // For a bare encoding name the value argument is ignored; addParameter("BASE64", x)
            // stores ENCODING=BASE64.
            params.put("ENCODING", name);
        }else if (name.equals("URL")|name.equals("INLINE")|name.equals("CONTENT-ID")|name.equals("CID")) {
            params.put("VALUE", name);
        }else if (name.startsWith("X-")) {
            // Extension parameters are invisible to hasParameter, count and getParameter.
            extensionParams.put(name, value);
        }else {
            params.put(name, value);
        }
    }

    public boolean hasParameter(String p)
    {
        return params.containsKey(p);
    }

    public String getCharset()
    {
        String str = null;
        if ((params != null) && (params.containsKey("CHARSET"))) {
            str = (String)params.get("CHARSET");
        }
        return str;
    }

    public String getEncoding()
    {
        String str = null;
        if ((params != null) && (params.containsKey("ENCODING"))) {
            str = (String)params.get("ENCODING");
        }
        return str;
    }

    public String getLanguage()
    {
        String str = null;
        if ((params != null) && (params.containsKey("LANGUAGE"))) {
            str = (String)params.get("LANGUAGE");
        }
        return str;
    }

    public int count()
    {
        return params.size();
    }

    public String getValue()
    {
        String str = null;
        if ((params != null) && (params.containsKey("VALUE"))) {
            str = (String)params.get("VALUE");
        }
        return str;
    }

    public String getParameter(String p)
    {
        // Returns null both for an absent name and for a TYPE value stored as a key.
        return (String)params.get(p);
    }

    public HashMap getExtensionParameters()
    {
        // Returns the internal map itself, so changes made by callers affect this object.
        return extensionParams;
    }
}
