/*
 * Stand-in for the host's conversion-rule condition: the condition a user builds in the
 * fcs_ctrlcondition dialog, carried as JSON (fastjson bean) with its readable description.
 */
package kd.bos.entity.botp;

public class CRCondition {

    private String exprDesc;

    /** 条件的可读描述，如 "金额 大于 100"。 */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
