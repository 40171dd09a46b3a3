/* Stand-in for the host's conversion rule (BOTP): one rule that converts a source bill into a target bill. */
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String source;
    private final String target;
    private final String name;

    public ConvertRuleElement(String source, String target, String name) {
        this.source = source;
        this.target = target;
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }
}
