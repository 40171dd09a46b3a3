/* Stand-in for the maker's shared library's business helper. */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {
    /** The ids as bare comma-separated numbers, e.g. [1,2] gives "1,2". */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
