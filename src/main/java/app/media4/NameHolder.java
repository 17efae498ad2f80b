package app.media4;

import fj.c_2;

/**
 * Holds one name string; the c_2 annotation tags the field with "name".
 */
public class NameHolder {
    @c_2("name")
    public String name;
}
