package com.gallavio.util;

import java.util.Hashtable;

/**
 * Maps entity names to character codes and unescapes entity references
 * (named, decimal and hexadecimal) in text.
 */
class HtmlEntities {
    private static final String[][] BASIC_ARRAY =
        {{"quot", "34"}, // " - double-quote
        {"amp", "38"}, // & - ampersand
        {"lt", "60"}, // < - less-than
        {"gt", "62"}, // > - greater-than
        {"apos", "39"}, // ' - apostrophe
        };

    /**
     * Shared instance with the basic entities registered.
     */
    public static final HtmlEntities INSTANCE = new HtmlEntities();

    static {
        // Static initializers run in textual order, so INSTANCE and BASIC_ARRAY already exist
        // here.
        INSTANCE.registerAll(BASIC_ARRAY);
    }

    EntityMap map = new DefaultEntityMap();
    /**
     * <p>Adds the given entity/character mappings to the lookup map for the
     * receiving object.
     * </p>
     *
     * @param entityArray a two-dimensional array of String entity names
     * mapped to Unicode scalar value equivalents.
     */
    public void registerAll(String entityArray[][]) {
        for (int i = 0; i < entityArray.length; ++i) {
            register(entityArray[i][0], Integer.parseInt(entityArray[i][1]));
        }
    }

    /**
     * <p>Registers the mapping between a given entity name and a character
     * represented by a Unicode scalar value.
     * </p>
     *
     * @param name Name of the entity
     * @param value Unicode scalar value for the character entity
     */
    public void register(String name, int value) {
        map.put(name, value);
    }

    /**
     * <p>Returns the numeric code for the given entity name.
     * </p>
     *
     * @param name The entity name
     * @return The code or -1 when not found
     */
    public int lookup(String name) {
        // Returns -1 for an unregistered name, which unescape relies on.
        return map.get(name);
    }

    /**
     * Unescape the specified text.
     *
     * @param text the text to unescape
     * @return the unescaped text
     */
    public String unescape(String text) {
        // An '&' with no later ';', or with an empty name, is kept literally. Unknown names are
        // written back as "&name;". "&#65;" and "&#x41;" both give 'A'.
        StringBuilder result = new StringBuilder(text.length());
        char ch;
        String key;
        int len = text.length();
        int ent;

        for (int i = 0; i < len; i++) {
            ch = text.charAt(i);
            if (ch == '&') {
                int nextIdx = i + 1;
                int nextSemi = text.indexOf(';', nextIdx);
                if (nextSemi == -1) {
                    result.append(ch);
                    continue;
                }
                key = text.substring(nextIdx, nextSemi);
                if (key.length() == 0) {
                    result.append(ch);
                    continue;
                }

                if (key.charAt(0) == '#') {
                    // A bare "#" or a non-numeric reference is kept literally.
                    try {
                        if (key.length() > 1 && (key.charAt(1) == 'x' || key.charAt(1) == 'X')) {
                            ent = Integer.valueOf(key.substring(2), 16).intValue();
                        } else {
                            ent = Integer.parseInt(key.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        ent = -1;
                    }
                } else {
                    ent = lookup(key);
                }

                if (ent == -1) {
                    result.append('&');
                    result.append(key);
                    result.append(';');
                } else if (Character.isSupplementaryCodePoint(ent)) {
                    // Code points above U+FFFF are written as surrogate pairs.
                    result.appendCodePoint(ent);
                } else {
                    result.append((char) ent);
                }
                // i is incremented by the loop too, so this makes it skip
                // to the next index properly with the next iteration
                i = nextSemi;
            } else {
                result.append(ch);
            }
        }

        // Every replaced reference is longer than the one or two characters it becomes, so equal
        // length means nothing changed and the original instance is returned.
        if (result.length() == text.length()) {
            return text;
        }

        return result.toString();
    }

    /**
     * Represents the map for storing the entity names and their corresponding
     * character Unicode scalar values.
     */
    interface EntityMap {
        /**
         * Returns the Unicode scalar value that the given name is
         * associated with.
         *
         * @param name The name of the entity to look up.
         *
         * @return The scalar value of the entity, -1 if the entity has
         * not been added to this entity map.
         */
        int get(String name);

        /**
         * Associates the given name with a Unicode scalar value.
         *
         * @param name The name of the entity.
         *
         * @param value The scalar value of the entity.
         */
        void put(String name, int value);
    }

    /**
     * An implementation of {@link EntityMap} that is built on a
     * pair of Hashtables.
     */
    static class HashEntityMap implements EntityMap {
        /** Map of entity name to character Unicode scalar value.  */
        private Hashtable codes;

        /** Map of character Unicode scalar value to entity name.  */
        private Hashtable names;

        /**
         * Constructs a new, empty instance.
         */
        public HashEntityMap() {
            codes = new Hashtable();
            names = new Hashtable();
        }

        /**
         * Add an entry to this entity map.
         *
         * @param name The name of the entity to add.
         */
        public void put(String name, int value) {
            // For a repeated value, names keeps the last name registered; for a repeated name,
            // codes keeps the last value.
            codes.put(name, Integer.valueOf(value));
            names.put(Integer.valueOf(value), name);
        }

        /**
         * Returns the Unicode scalar value that the given name is
         * associated with.
         *
         * @param name The name of the entity to look up.
         *
         * @return The scalar value of the entity, -1 if the entity has
         * not been added to this entity map.
         */
        public int get(String name) {
            Object value = codes.get(name);
            if (value == null) {
                return -1;
            }
            return ((Integer) value).intValue();
        }
    }

    /**
     * The map of entities.
     */
    static class DefaultEntityMap extends HashEntityMap {
        private int capacity = 256;
    }
}
