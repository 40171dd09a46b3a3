/*
 * Stand-in for the host's conversion-rule condition: the condition a user builds in the
 * fcs_ctrlcondition dialog, carried as JSON (fastjson bean) with its expression and the readable
 * description of it.
 */
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** 条件的可读描述，如 "金额 大于 100"。 */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
