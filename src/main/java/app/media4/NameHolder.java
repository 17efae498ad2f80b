package app.media4;

import com.google.gson.annotations.SerializedName;

/**
 * Holds one name string; the SerializedName annotation tags the field with "name".
 */
public class NameHolder {
    @SerializedName("name")
    public String name;
}
