/*
 * Supplies a fixed list of tag-based story templates. Each entry names a category and lists
 * required tags, optional tags and sample titles; the seasonal entries also carry a start and end
 * Date built by makeDate. getTemplates builds the list on its first call, caches it in a static
 * field and returns that same list on every later call, so all callers share one instance.
 */
package app.media4;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Has only static members and keeps no per-instance state; it is used through getTemplates.
 */
public class StoryTemplates {
    /**
     * Builds a Date from calendar fields in the device's default time zone. month is zero-based as
     * in Calendar, so 11 is the twelfth month and 0 the first. Calendar.set leaves the millisecond
     * field at its value from the current time, so two Dates built from the same arguments can
     * differ by less than a second.
     */
    private static Date makeDate(int year, int month, int day, int h, int m, int s) {
        // Starts from the current instant in the default zone and locale; the set call below
        // overwrites every field down to seconds.
        Calendar calendar = Calendar.getInstance();
        // Under the default lenient Calendar, out-of-range values roll over; for example, day 32
        // becomes the first day of the next month.
        calendar.set(year, month, day, h, m, s);
        // getTime turns the fields back into a Date and resolves any rolled-over fields.
        return calendar.getTime();
    }

    /**
     * Null until the first getTemplates call, and the shared cached list after that.
     */
    private static List<TagsEnhancedStoryTemplate> templates;

    /**
     * The list comes from Arrays.asList, so its size is fixed: add or remove throw
     * UnsupportedOperationException, while set would replace an entry for every later caller.
     */
    public static List<TagsEnhancedStoryTemplate> getTemplates() {
        // The list is built only while the cache is still null, so the templates are constructed
        // once for the loaded class.
        if (templates == null) {
            // Seven templates in this order: five holiday entries with date windows, then outdoors
            // and pets, which use the four-argument constructor and carry no dates. Most windows
            // end at 23:59:59 on their last day, so that whole day counts. New Year instead runs
            // from month 11 day 31 to month 0 day 1 of the next year at 00:59:59, so it crosses
            // the year boundary. The first holiday window ends on day 23 of month 11 and Christmas
            // starts on day 24, so the two meet without overlapping.
            templates = Arrays.asList(
                    new TagsEnhancedStoryTemplate("Holiday/Holiday gatherings",
                            Arrays.asList("christmas tree", "christmas stocking"),  // required Tags
                            Arrays.asList("angel", "elf", "family", "gift", "gingerbread", "ornament", "people", "smile", "snowflake", "star symbol"),   // optional tags
                            Arrays.asList("December Magic", "Holiday Hearts"),   //sample titles
                            makeDate(2020, 11, 1, 0, 0, 0),   // start
                            makeDate(2020, 11, 23, 23, 59, 59)),  //end

                    new TagsEnhancedStoryTemplate("Holiday/Christmas",
                            Arrays.asList(
                                    "christmas tree",
                                    "christmas stocking",
                                    "gift",
                                    "ornament",
                                    "gingerbread",
                                    "costume",
                                    "sled"),
                            Arrays.asList(
                                    "angel",
                                    "elf",
                                    "family",
                                    "people",
                                    "smile",
                                    "snowflake",
                                    "star symbol",
                                    "festival",
                                    "lighting",
                                    "christmas tree"
                            ),
                            Arrays.asList("Celebrate the Season", "Happy Holidays!",
                                    "Holly Jolly",
                                    "Merry Moments"),
                            makeDate(2020, 11, 24, 0, 0, 0),
                            makeDate(2020, 11, 26, 23, 59, 59)
                    ),
                    new TagsEnhancedStoryTemplate("Holiday/New Year",
                            Arrays.asList("party", "fireworks"),
                            Arrays.asList("dance", "party hat", "people", "smile"),
                            Arrays.asList(
                                    "Happy New Year!",
                                    "Ring in the New Year!",
                                    "Cheers to the New Year!"),
                            makeDate(2020, 11, 31, 0, 0, 0),
                            makeDate(2021, 0, 1, 0, 59, 59)

                    ),
                    new TagsEnhancedStoryTemplate("Holiday/Halloween",
                            Arrays.asList("halloween", "costume", "candy", "pumpkin"),
                            Arrays.asList("clown", "person", "kid", "hat", "confectionery", "sweets", "clothing"),
                            Arrays.asList("FaBOOlous Time", "Tricker Treaters",
                                    "Spooktacular",
                                    "Tricked Out!"),
                            makeDate(2020, 9, 24, 0, 0, 0),
                            makeDate(2020, 10, 2, 23, 59, 59)),
                    new TagsEnhancedStoryTemplate("Holiday/Thanksgiving",
                            Arrays.asList("dining table", "dinner", "pumpkin", "roast", "turkey dinner"),
                            Arrays.asList(
                                    "american football",
                                    "cornbread",
                                    "dining room",
                                    "family",
                                    "food",
                                    "football",
                                    "gravy",
                                    "meal",
                                    "parade",
                                    "people",
                                    "pie",
                                    "smile",
                                    "supper",
                                    "turkey bird"),
                            Arrays.asList("It's Turkey Time",
                                    "Count Your Blessings",
                                    "Gobble Up",
                                    "Good Gravy"),
                            makeDate(2020, 10, 21, 0, 0, 0),
                            makeDate(2020, 10, 30, 23, 59, 59)),
                    new TagsEnhancedStoryTemplate("Activity/Outdoors",
                            Arrays.asList("camping", "hiking"),
                            Arrays.asList(
                                    "activity",
                                    "adventure",
                                    "backpack",
                                    "bonfire",
                                    "cabin",
                                    "cliff",
                                    "cottage",
                                    "creek",
                                    "hill",
                                    "lake",
                                    "leisure activities",
                                    "mountain range",
                                    "mountain tent",
                                    "mountain",
                                    "nature",
                                    "outdoors",
                                    "river",
                                    "rock",
                                    "rope bridge",
                                    "tent",
                                    "trail",
                                    "walking",
                                    "wilderness",
                                    "wood",
                                    "woodland"
                            ),
                            Arrays.asList("Good times in nature",
                                    "Daytime Adventures",
                                    "The Great Outdoors",
                                    "Outdoor Adventure")),
                    new TagsEnhancedStoryTemplate("Animal/Pets",
                            Arrays.asList("cat", "chinchilla", "dog", "ferret", "hamster", "parrot", "pet", "rabbit", "turtle"),
                            Arrays.asList(
                                    "abyssinian",
                                    "afghan hound",
                                    "beagle",
                                    "black cat",
                                    "boxer",
                                    "bulldog",
                                    "bunny",
                                    "canine",
                                    "chihuahua",
                                    "chow",
                                    "cocker spaniel",
                                    "dalmatian",
                                    "egyptian cat",
                                    "eskimo dog",
                                    "french bulldog",
                                    "fur",
                                    "german shepherd",
                                    "golden retriever",
                                    "hound",
                                    "husky",
                                    "kitten",
                                    "labrador retriever",
                                    "newfoundland",
                                    "police dog",
                                    "pug",
                                    "puppy",
                                    "saint bernard",
                                    "spaniel",
                                    "terrier",
                                    "white dog"
                            ),
                            Arrays.asList("Time with my Pet",
                                    "Animal Friends",
                                    "Fuzzy Friends"
                            ))
            );
        }
        // Returns the same list object on every call after the first.
        return templates;
    }
}
