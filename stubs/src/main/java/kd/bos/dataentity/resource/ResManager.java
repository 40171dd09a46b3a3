/* Stand-in for the host platform's resource manager: returns the given text, formatted with args. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String module, Object... args) {
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }
}
