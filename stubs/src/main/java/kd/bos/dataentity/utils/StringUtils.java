/* Stand-in for the host platform's string utilities. */
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {
    public static String[] split(String text, String separator) {
        return text.split(Pattern.quote(separator));
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
