/* Stand-in for the host's conversion rule cache: the rules the stand-in host holds, in memory; a caller
 * (a test, the example) adds rules with addRule and loadRules reads them back. */
package kd.bos.entity.botp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ConvertRuleCache {

    private static final List<ConvertRuleElement> RULES = new CopyOnWriteArrayList<>();

    /** Registers a rule converting bills of srcEntity into bills of destEntity. */
    public static void addRule(String srcEntity, String destEntity, String ruleName) {
        RULES.add(new ConvertRuleElement(srcEntity, destEntity, ruleName));
    }

    /** The rules from srcEntity to destEntity; empty when there are none. */
    public static List<ConvertRuleElement> loadRules(String srcEntity, String destEntity) {
        return RULES.stream().filter(r -> r.getSource().equals(srcEntity) && r.getTarget().equals(destEntity))
                .collect(Collectors.toList());
    }
}
