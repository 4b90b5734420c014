/*
 * Pulls phone-like numbers out of free text, normalised and without repeats.
 */
package utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneParser {
    /** A run of 7 or more digits, which may start with + and hold spaces, dashes and brackets. */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\-() ]{5,}\\d");

    /** The phone numbers in a text, each as + and digits only, in order of appearance. */
    public static ArrayList<String> findPhones(String text) {
        ArrayList<String> phones = new ArrayList<String>();
        Matcher matcher = PHONE.matcher(text);
        // A match is at least seven characters with a digit at each end, so separators count
        // towards the length.
        while (matcher.find()) {
            // Only + and digits stay: "+7 (999) 123-45-67" becomes "+79991234567"; a later match
            // giving the same string is dropped.
            String phone = matcher.group().replaceAll("[^+\\d]", "");
            if (!phones.contains(phone)) {
                phones.add(phone);
            }
        }
        return phones;
    }
}
