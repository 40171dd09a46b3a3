/* Stand-in for the host platform's show helper: parameters for opening an entity's list. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean showUsed) {
        return createShowListForm(formId, isLookUp);
    }
}
