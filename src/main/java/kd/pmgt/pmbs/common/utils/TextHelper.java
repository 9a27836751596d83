/*
 * Splits the combined texts of an invoice: "bank name + account number" and "address + phone".
 * The number is the trailing run of digits (digits and dashes for a phone), the name or address
 * what stands before it, trimmed. A null text gives null.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

    private static final Pattern BANK = Pattern.compile("^(.*?)(\\d*)\\s*$", Pattern.DOTALL);
    private static final Pattern ADDRESS = Pattern.compile("^(.*?)([\\d-]*)\\s*$", Pattern.DOTALL);

    public static String getBankName(String text) {
        return part(BANK, text, 1);
    }

    public static String getBankNum(String text) {
        return part(BANK, text, 2);
    }

    public static String getAddress(String text) {
        return part(ADDRESS, text, 1);
    }

    public static String getPhoneNum(String text) {
        return part(ADDRESS, text, 2);
    }

    private static String part(Pattern pattern, String text, int group) {
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        matcher.matches();
        return matcher.group(group).trim();
    }
}
