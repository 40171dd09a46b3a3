/*
 * Stand-in for the host platform itself, and the driver for whoever plays the host (the example, the
 * tests). Opening a form reads its metadata, creates its plug-ins by class name and fires the
 * lifecycle in the host's order; the act methods do what a user does on a page; the read methods
 * give back what the user sees.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.GetEntityTypeEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.progress.TmcProgressClick;

public final class Host {
    private static int pages;

    private Host() {
    }

    /** Forgets every page, record, run and download, and signs the admin user in. */
    public static void reset() {
        Store.reset();
        SessionManager.getCurrent().clear();
        OperationService.executed().clear();
        TempFileCache.clear();
        RequestContext.set(new RequestContext(1L));
    }

    // ---------------------------------------------------------------- open

    public static HostView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    public static HostView openBill(String formId, Object pk) {
        return openBill(formId, pk, OperationStatus.EDIT);
    }

    public static HostView openBill(String formId, Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return open(parameter);
    }

    /** Opens a new record copied from a stored one. */
    public static HostView copyBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("copyFrom", pk);
        return open(parameter);
    }

    public static HostView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    public static HostView open(FormShowParameter parameter) {
        return show(parameter, null);
    }

    /**
     * Opens a form: its metadata and plug-ins, registerListener, preOpenForm (which may redirect the
     * form id), getEntityType (a plug-in may hand back another type for the model), then the data
     * (afterLoadData, afterCopyData or afterCreateNewData), beforeBindData, the binding and
     * afterBindData; a list initializes its filter panel and queries its rows. A form with no
     * metadata opens empty.
     */
    static HostView show(FormShowParameter parameter, HostView parent) {
        HostView view;
        String formId;
        do {
            formId = parameter.getFormId();
            JSONObject meta = EntityMetadataCache.meta(formId);
            HostView opened = new HostView(parameter, parent, meta);
            view = opened;
            boolean list = parameter instanceof ListShowParameter;
            JSONArray classes = meta == null ? null : meta.getJSONArray(list ? "listPlugins" : "plugins");
            for (int i = 0; classes != null && i < classes.size(); i++) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                    plugin.setView(opened);
                    opened.plugins().add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            fire(opened, p -> p.registerListener(new EventObject(opened)));
            fire(opened, p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        } while (!formId.equals(parameter.getFormId()));
        parameter.setPageId("page" + (++pages));
        SessionManager.getCurrent().put(view);
        if (parameter instanceof ListShowParameter) {
            initFilter(view);
            refresh(view);
        } else if (view.meta() != null) {
            GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(formId));
            fire(view, p -> p.getEntityType(args));
            load(view, parameter, args.getNewEntityType() == null ? args.getOriginalEntityType() : args.getNewEntityType());
        }
        return view;
    }

    private static void load(HostView view, FormShowParameter parameter, MainEntityType type) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        Object copyFrom = parameter.getCustomParam("copyFrom");
        DynamicObject data = pk != null || copyFrom != null ? Store.load(type.getName(), pk != null ? pk : copyFrom) : new DynamicObject(type);
        if (data == null) {
            throw new KDBizException("数据不存在：" + type.getName() + " " + pk);
        }
        if (copyFrom != null) {
            DynamicObject copy = new DynamicObject(type);
            type.getFields().keySet().forEach(k -> copy.set(k, data.get(k)));
            type.getEntries().keySet().forEach(e -> data.getDynamicObjectCollection(e).forEach(r -> {
                DynamicObject row = copy.getDynamicObjectCollection(e).addNew();
                r.getDataEntityType().getFields().keySet().forEach(k -> row.set(k, r.get(k)));
            }));
            view.setModel(new HostModel(view, type, copy));
        } else {
            view.setModel(new HostModel(view, type, data));
        }
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        EventObject e = new EventObject(view);
        fire(view, pk != null ? p -> p.afterLoadData(e) : copyFrom != null ? p -> p.afterCopyData(e) : p -> p.afterCreateNewData(e));
        fire(view, p -> p.beforeBindData(e));
        view.updateView();
        fire(view, p -> p.afterBindData(e));
    }

    /**
     * Queries a list's rows: the preset filter, the filter panel's values (a column on a referenced
     * entity's field filters by the referenced record's id) and the filters its plug-ins add in setFilter.
     */
    static void refresh(HostView view) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>();
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        for (FilterColumn column : view.filterColumns) {
            if (column.getDefaultValue() != null) {
                filters.add(new QFilter(column.getFieldName().split("\\.")[0], "=", column.getDefaultValue()));
            }
        }
        SetFilterEvent event = new SetFilterEvent(filters);
        listPlugins(view).forEach(p -> p.setFilter(event));
        view.listRows = Store.find(parameter.getFormId(), filters.toArray(new QFilter[0]));
    }

    private static void fire(HostView view, java.util.function.Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(view.plugins()).forEach(event);
    }

    private static List<AbstractListPlugin> listPlugins(HostView view) {
        List<AbstractListPlugin> list = new ArrayList<>();
        view.plugins().forEach(p -> list.add((AbstractListPlugin) p));
        return list;
    }

    /** Runs a user action; a business exception it raises is shown as an error, as the host does. */
    private static void act(HostView view, Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- act

    /** A user edit: beforeFieldPostBack may refuse it; otherwise the model takes the value. */
    public static void setValue(HostView view, String key, Object value) {
        setValue(view, key, value, -1);
    }

    public static void setValue(HostView view, String key, Object value, int row) {
        act(view, () -> {
            BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(key));
            fire(view, p -> p.beforeFieldPostBack(event));
            if (!event.isCancel()) {
                view.getModel().setValue(key, value, row);
            }
        });
    }

    /** Clicks a control; only controls a plug-in listens to raise click. Returns whether one did. */
    public static boolean click(HostView view, String key) {
        if (!view.listensClick(key)) {
            return false;
        }
        Control control = view.getControl(key);
        act(view, () -> fire(view, p -> p.click(new EventObject(control))));
        return true;
    }

    public static void selectRows(HostView view, String entryKey, int... rows) {
        view.<EntryGrid>getControl(entryKey).selectRows(rows);
        if (rows.length > 0) {
            ((HostModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** Adds a row to an entry, as the grid's add-row button does, and makes it current. */
    public static int newRow(HostView view, String entryKey) {
        return view.getModel().batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public static void selectListRows(HostView view, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject row = Store.load(view.getFormShowParameter().getFormId(), pk);
            rows.add(new ListSelectedRow(row.getPkValue(), row.containsKey("billno") ? row.getString("billno") : null,
                    row.containsKey("number") ? row.getString("number") : null));
        }
        BillList list = view.getControl("billlistap");
        list.setSelectedRows(rows);
        list.setFocusRowPkId(pks.length > 0 ? rows.get(0).getPrimaryKeyValue() : null);
    }

    /** Runs an operation as its toolbar item or button does. */
    public static OperationResult operate(HostView view, String opKey) {
        return view.invokeOperation(opKey);
    }

    /** Answers the pending confirm box: OK comes back as Yes, anything else as Cancel. */
    public static void answer(HostView view, boolean ok) {
        Object plugin = view.confirm.getPlugin();
        String id = view.confirm.getCallBackId();
        view.confirm = null;
        act(view, () -> ((AbstractFormPlugin) plugin).confirmCallBack(new MessageBoxClosedEvent(view, id, ok ? MessageBoxResult.Yes : MessageBoxResult.Cancel)));
    }

    /** Closes a child form as its user does, returning the data (null when cancelled). */
    public static void closeChild(HostView child, Object returnData) {
        act(child, () -> {
            child.returnDataToParent(returnData);
            child.close();
        });
    }

    /** Picks rows in a lookup list and closes it, returning them. */
    public static void pick(HostView list, Object... pks) {
        selectListRows(list, pks);
        closeChild(list, list.<BillList>getControl("billlistap").getSelectedRows());
    }

    /** Clicks a hyperlink cell of a list row; unless a plug-in cancels, the row's record opens. */
    public static void clickHyperLink(HostView view, String fieldName, Object pk) {
        view.<BillList>getControl("billlistap").setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(fieldName));
        act(view, () -> listPlugins(view).forEach(p -> p.billListHyperLinkClick(args)));
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(view.getFormShowParameter().getFormId());
            parameter.setPkId(pk);
            view.showForm(parameter);
        }
    }

    /** Builds the list's filter panel from its metadata "filterColumns"; the list queries with it. */
    public static List<FilterColumn> initFilter(HostView view) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = view.meta() == null ? null : view.meta().getJSONArray("filterColumns");
        for (int i = 0; names != null && i < names.size(); i++) {
            columns.add(new CommonFilterColumn(names.getString(i)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        listPlugins(view).forEach(p -> p.filterContainerInit(args));
        view.filterColumns = columns;
        return columns;
    }

    public static void search(HostView view) {
        listPlugins(view).forEach(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs()));
        refresh(view);
    }

    /** Opens a filter field's picker; returns the filters it will list with. */
    public static List<QFilter> f7Select(HostView view, String fieldName, List<QFilter> preset) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName, new ArrayList<>(preset));
        listPlugins(view).forEach(p -> p.filterContainerBeforeF7Select(event));
        return event.getQfilters();
    }

    /** Runs a scheduled task as the scheduler does; returns the custom data it reported. */
    public static Map<String, Object> runTask(AbstractTask task, Map<String, Object> params) {
        task.execute(RequestContext.get(), params);
        return task.getCustomData();
    }

    /** Clicks a running task's progress, as the scheduler's progress panel does. */
    public static void clickProgress(TmcProgressClick click, HostView parent, HostView main, Map<String, Object> jobParams, String taskId) {
        click.setViews(parent, main, new JobFormInfo(new JobInfo(jobParams)));
        click.showExecuteProgress(new TaskInfo(taskId));
    }

    // ---------------------------------------------------------------- read

    /** The value the client shows for a header field. */
    public static Object shown(HostView view, String key) {
        return view.shown.get(key);
    }

    public static boolean visible(HostView view, String key) {
        return view.visible.getOrDefault(key, true);
    }

    public static boolean enabled(HostView view, String key) {
        return view.enabled.getOrDefault(key, true);
    }

    public static boolean mustInput(HostView view, String key) {
        return view.isMustInput(key);
    }

    public static List<ComboItem> comboItems(HostView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems();
    }

    public static List<String> notifications(HostView view) {
        return view.notifications;
    }

    public static String confirmMessage(HostView view) {
        return view.confirm == null ? null : view.confirmMessage;
    }

    public static List<HostView> children(HostView view) {
        return view.children;
    }

    public static HostView lastChild(HostView view) {
        return view.children.isEmpty() ? null : view.children.get(view.children.size() - 1);
    }

    public static Map<String, Object> controlMeta(HostView view, String key) {
        return view.controlMeta.getOrDefault(key, Map.of());
    }

    public static List<DynamicObject> listRows(HostView view) {
        return view.listRows;
    }

    /** Downloads offered by the view: file name to content. */
    public static Map<String, byte[]> downloads(HostView view) {
        return view.downloads;
    }

    public static boolean isClosed(HostView view) {
        return view.closed;
    }

    public static Object returnData(HostView view) {
        return view.returnData;
    }

    public static String activeTab(HostView view, String tabKey) {
        return view.<kd.bos.form.container.Tab>getControl(tabKey).getActiveTab();
    }
}
