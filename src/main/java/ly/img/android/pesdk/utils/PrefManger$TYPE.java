/*
 * Value kinds a stored preference can take.
 */
package ly.img.android.pesdk.utils;

enum PrefManger$TYPE {
  BOOLEAN,
  INTEGER,
  LONG,
  FLOAT,
  STRING,
  STRING_SET,
  ENUM,
}
