/* Stand-in for the maker's shared library's input helper: required marks, required checks, quiet sets. */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.HostModel;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    /** Makes the fields required (true) or optional again (false), on screen and for save. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            view.<FieldEdit>getControl(key).setMustInput(mustInput);
        }
    }

    /** True when every field is filled; else tells the user which (or throws, when asked to). */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean throwError, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                String msg = String.format("请填写“%s”。", model.getDataEntityType().getAllFields().get(key).getDisplayName());
                if (throwError) {
                    throw new KDBizException(msg);
                }
                view.showTipNotification(msg);
                return false;
            }
        }
        return true;
    }

    /** Sets a value with no change event, and shows it. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        ((HostModel) model).setValueQuietly(key, value);
        view.updateView(key);
    }

    /** Sets a value with no change event and without marking the record changed; nothing is shown. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        ((HostModel) model).setValueQuietly(key, value);
    }
}
