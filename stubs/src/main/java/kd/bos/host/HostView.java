/*
 * Stand-in for the host platform's form view: one open page. It holds the plug-ins, the model, the
 * controls and what the client shows (values, visibility, enabled state, required marks, messages,
 * downloads), opens child forms through Host, fires the close callback on close, and runs
 * operations with the plug-ins' before/after events.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;

/**
 * Plug-ins, the model and all client state live on this one object, and Host builds child pages
 * with it as parent. getControl creates each control on first use and caches it. The kind comes
 * from the metadata's controls, then billlistap on a list, then the field kind or entry
 * membership, else a bare Control. List operations run on the selected rows reloaded from Store,
 * except refresh. On a form, save checks required fields and clears the changed mark before
 * OperationService runs. A successful save turns an ADDNEW page into EDIT.
 */
public class HostView implements IFormView {
    private final FormShowParameter parameter;
    private final HostView parent;
    private final JSONObject meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, String> cache = new HashMap<>();
    final Map<String, Boolean> visible = new HashMap<>();
    final Map<String, Boolean> enabled = new HashMap<>();
    final Map<String, Boolean> mustInput = new HashMap<>();
    final Map<String, Object> shown = new HashMap<>();
    final Map<String, Map<String, Object>> controlMeta = new HashMap<>();
    final List<String> notifications = new ArrayList<>();
    final List<HostView> children = new ArrayList<>();
    final Map<String, byte[]> downloads = new LinkedHashMap<>();
    List<DynamicObject> listRows = new ArrayList<>();
    List<FilterColumn> filterColumns = new ArrayList<>();
    ConfirmCallBackListener confirm;
    String confirmMessage;
    Object returnData;
    boolean closed;
    private HostModel model;

    HostView(FormShowParameter parameter, HostView parent, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
    }

    JSONObject meta() {
        return meta;
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    void setModel(HostModel model) {
        this.model = model;
    }

    boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    public void listenClick(String key) {
        clickKeys.add(key);
    }

    boolean listensClick(String key) {
        return clickKeys.contains(key);
    }

    public void setMustInput(String key, boolean must) {
        mustInput.put(key, must);
    }

    boolean isMustInput(String key) {
        FieldProp prop = type() == null ? null : (FieldProp) type().getAllFields().get(key);
        return mustInput.getOrDefault(key, prop != null && prop.isMustInput());
    }

    /** Records the value the client shows for a field. */
    void show(String key, Object value) {
        shown.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = newControl(k);
            control.bind(this, k);
            return control;
        });
    }

    private Control newControl(String key) {
        String kind = meta == null || meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").getString(key);
        if (kind == null && isList() && "billlistap".equals(key)) {
            kind = "BillList";
        } else if (kind == null && type() != null) {
            FieldProp field = (FieldProp) type().getAllFields().get(key);
            kind = field != null ? (field.getKind().endsWith("combo") ? "ComboEdit" : "TextEdit") : isEntry(key) ? "EntryGrid" : null;
        }
        switch (kind == null ? "" : kind) {
        case "Label": return new Label();
        case "Button": return new Button();
        case "Image": return new Image();
        case "CardEntry": return new CardEntry();
        case "Tab": return new Tab();
        case "FilterGrid": return new FilterGrid();
        case "TextEdit": return new TextEdit();
        case "ComboEdit": return comboEdit(key);
        case "BillList": return new BillList();
        case "EntryGrid": return new EntryGrid();
        default: return new Control();
        }
    }

    /** A combo editor offering its field's items. */
    private ComboEdit comboEdit(String key) {
        ComboEdit combo = new ComboEdit();
        if (type() != null && type().getAllFields().get(key) instanceof ComboProp prop) {
            combo.setComboItems(new ArrayList<>(prop.getComboItems()));
        }
        return combo;
    }

    /** The type of the form's data, also before the model exists; null for a list or a form with no metadata. */
    private MainEntityType type() {
        return model != null ? model.getDataEntityType()
                : meta == null || isList() ? null : EntityMetadataCache.getDataEntityType(parameter.getFormId());
    }

    private boolean isEntry(String key) {
        return type().getEntries().containsKey(key) || type().getEntries().values()
                .stream().anyMatch(e -> e.getItemType().getEntries().containsKey(key));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** Shows every header field's current value on the client. */
    @Override
    public void updateView() {
        if (model != null) {
            model.getDataEntityType().getFields().keySet().forEach(this::updateView);
        }
    }

    @Override
    public void updateView(String key) {
        if (model != null && model.getDataEntityType().getFields().containsKey(key)) {
            show(key, model.getValue(key));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(Host.show(parameter, this));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        controlMeta.computeIfAbsent(key, k -> new HashMap<>()).putAll(properties);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message:" + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirm = listener;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the page; the opener's plug-in is called back with the action id and returned data. */
    @Override
    public void close() {
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: the plug-ins' beforeDoOperation (a cancel stops it), then the operation
     * (save checks required fields first; a list's refresh queries again), then afterDoOperation. A
     * business exception is shown as an error and fails the operation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        try {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                return new OperationResult(false, null);
            }
            OperationResult result = run(operateKey, operate.getOption());
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage());
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterDoOperation(after);
            }
            if (result.isSuccess() && "save".equals(operateKey) && parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            return result;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return new OperationResult(false, e.getMessage());
        }
    }

    private OperationResult run(String operateKey, OperateOption option) {
        if (isList()) {
            if ("refresh".equals(operateKey)) {
                Host.refresh(this);
                return new OperationResult(true, null);
            }
            DynamicObject[] rows = this.<BillList>getControl("billlistap").getSelectedRows().stream()
                    .map(r -> Store.load(parameter.getFormId(), r.getPrimaryKeyValue())).toArray(DynamicObject[]::new);
            return OperationService.execute(operateKey, parameter.getFormId(), rows, option);
        }
        if (model == null) {
            return new OperationResult(true, null);
        }
        if ("save".equals(operateKey)) {
            for (String key : model.getDataEntityType().getFields().keySet()) {
                Object value = model.getValue(key);
                if (isMustInput(key) && (value == null || "".equals(value))) {
                    return new OperationResult(false, "请填写“" + model.getDataEntityType().getFields().get(key).getDisplayName() + "”。");
                }
            }
            model.setDataChanged(false);
        }
        String entity = meta.getString("entity") == null ? parameter.getFormId() : meta.getString("entity");
        return EntityMetadataCache.exists(entity) && !EntityMetadataCache.getDataEntityType(entity).getFields().isEmpty()
                ? OperationService.execute(operateKey, entity, new DynamicObject[] { model.getDataEntity() }, option)
                : new OperationResult(true, null);
    }

    @Override
    public void download(String url) {
        downloads.put(url.substring(url.lastIndexOf("name=") + 5), kd.bos.cache.TempFileCache.get(url));
    }
}
