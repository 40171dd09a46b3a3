/*
 * One parameter of a dynamic operation-parameter definition (a row of fcs_schedule_dynparam's
 * entry): its number, name, type ("text" or "combo"), whether it is required, the combo items as a JSON object {value: caption}
 * and the value given earlier. Plain bean for fastjson.
 */
package kd.tmc.fcs.common.model;

public class ParamEntryBean {
    private String number;
    private String name;
    private String type;
    private boolean mustInput;
    private String comboitems;
    private String paramval;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComboitems() {
        return comboitems;
    }

    public void setComboitems(String comboitems) {
        this.comboitems = comboitems;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }
}
