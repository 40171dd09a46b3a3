/*
 * Backs the list of schedule detail logs, serving both the older log entity and the newer one kept
 * in the log store. The page-cache entry "firstEntryFlag" is shared by the filter hooks. It is
 * null before the first filter init, "false" after it, and "true" once the user runs a search.
 * Until then, setFilter narrows rows by the schemasumlogid and taskid passed in by the caller.
 * Under the BEI app, both the schedule combo and every query are limited to proposals that match
 * the filter configuration. Clicks on four link columns load the focused log row and dispatch on
 * the column to open the source bill, the schedule form, or the task error details.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

public class ScheduleDetailLogList extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(ScheduleDetailLogList.class);

    /**
     * The fcs_schedule_log entry must carry exactly this executestatus before error details open;
     * any other status only logs and returns.
     */
    private static final String EXECUTE_STATUS_FAIL = "fail";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Null only on the very first init of this page, so the schemaid default is applied once
        // and not again on later inits.
        String firstEntryFlag = this.getView().getPageCache().get("firstEntryFlag");
        if (Objects.isNull(firstEntryFlag)) {
            this.getView().getPageCache().put("firstEntryFlag","false");
            Object schemaid = this.getView().getFormShowParameter().getCustomParams().get("schemaid");
            if (Objects.nonNull(schemaid)){
                List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
                for (FilterColumn column : commonFilterColumns) {
                    String fieldName = column.getFieldName();
                    // The prefix match gives every column on a schedule field (for example
                    // schedule.name or schedule.id) the schemaid as its default value.
                    if (fieldName.startsWith("schedule")) {
                        column.setDefaultValue(String.valueOf(schemaid));
                    }
                }
            }
        }
        // Replaces the combo items of the schedule.name column with the proposals allowed by the
        // filter configuration, each keyed by its primary key as a string.
        if (TmcAppEnum.BEI.getValue().equals(this.getView().getFormShowParameter().getAppId())) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn column : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) column;
                String fieldName = commonFilterColumn.getFieldName();
                if ("schedule.name".equals(fieldName)) {
                    Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("fcs_schedule_proposal", new QFilter[]{
                            ScheduleBussinessOperateHelper.getQFilterByFilterConfig()
                    });

                    List<ComboItem> comboItems = new ArrayList<>(20);
                    for (DynamicObject schedule : schedules.values()) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(schedule.getString("name")));
                        item.setValue(schedule.getPkValue().toString());
                        comboItems.add(item);
                    }
                    commonFilterColumn.setComboItems(comboItems);
                    // Only the first schedule.name column is filled; the loop stops there.
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Removing all preset filters lets the schedule picker show every schedule with no
        // restriction.
        if ("schedule.id".equals(fieldName)) {
            args.getQfilters().clear();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Marks that the user has searched, so setFilter stops applying the schemasumlogid and
        // taskid passed at launch.
        this.getView().getPageCache().put("firstEntryFlag","true");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        final String fieldName = e.getHyperLinkClickEvent().getFieldName();
        if ("srcbillnumber".equals(fieldName) || "schedule_number".equals(fieldName) || "result".equals(fieldName)
        || "schedulename".equals(fieldName)) {
            // Cancels the default link handling so only the forms chosen below are opened.
            e.setCancel(true);

            BillList billlistap = this.getControl("billlistap");
            // The focused row's primary key is cast to Long, so the list must be keyed by long
            // ids.
            Long id = (Long) billlistap.getFocusRowPkId();

            DynamicObject dyn = null;
            String billFormId = billlistap.getBillFormId();
            // The newer log is read from the log store with only the fields the handlers use and a
            // limit of one row; the older log is loaded whole as a business object.
            if ("fcs_scheduledetailnew_log".equals(billFormId)){
                DynamicObjectCollection logBills = LogORM.create().query("fcs_scheduledetailnew_log", "srcbillnumber,bussiness,srcbillid,schedule,taskid,opname", new QFilter[]{new QFilter("id", "=", id)}, 0, 1);
                if (EmptyUtil.isNoEmpty(logBills)) {
                    dyn = logBills.get(0);
                }
            }else {
                dyn = BusinessDataServiceHelper.loadSingle(id, "fcs_scheduledetail_log");
            }

            if (dyn == null) {
                getView().showTipNotification(ResManager.loadKDString("该来源单据不存在。", "ScheduleDetailLogList_1", "tmc-fcs-formplugin", new Object[0]));
                return;
            }

            // Only the four field names checked above reach this call, so each one has a handler
            // in the dispatch map.
            openFormByField(fieldName, dyn);

        }
    }

    private void openFormByField(String fieldId, DynamicObject dyn) {
        // Maps a clicked column to its handler; both schedule columns open the same schedule form.
        Map<String, Consumer<DynamicObject>> map = new HashMap<>(16);
        map.put("srcbillnumber", this::openSrcBill);
        map.put("schedule_number", this::openSchema);
        map.put("schedulename", this::openSchema);
        map.put("result", this::showTaskErrorLog);

        map.get(fieldId).accept(dyn);
    }

    private void openSrcBill(DynamicObject dyn) {
        String billno = dyn.getString("srcbillnumber");
        String bussiness = dyn.getString("bussiness");
        // bussiness holds the source entity's name; its metadata decides whether the bill code
        // lives in billno or in number, and billno wins when both exist.
        Set<String> fieldsSet = EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
        String numberField = "";
        if (fieldsSet.contains("billno")) {
            numberField = "billno";
        } else if (fieldsSet.contains("number")) {
            numberField = "number";
        } else {
            getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin", new Object[0]));
            return;
        }
        QFilter filter = new QFilter(numberField, "=", billno);
        // Both the code and the stored srcbillid must match, so a reused code on another record is
        // not opened.
        filter.and(new QFilter("id","=",dyn.get("srcbillid")));
        DynamicObject[] objs = BusinessDataServiceHelper.load(bussiness, "id," + numberField, filter.toArray());

        if (objs == null || objs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin", new Object[0]));
            return;
        }

        openFormByPKId(objs[0].get("id"), bussiness);
    }

    private void openSchema(DynamicObject dyn) {
        String taskType = null;
        long scheduleId = 0;
        // The newer log stores the schedule as a plain id and needs a lookup for its task type;
        // the older log holds the schedule as a reference object with both values.
        if ("fcs_scheduledetailnew_log".equals(dyn.getDynamicObjectType().getName())){
            scheduleId = dyn.getLong("schedule");
            DynamicObject schedule = TmcDataServiceHelper.loadSingleFromCache("fcs_schedule_proposal", "tasktype",
                    new QFilter[]{new QFilter("id", "=", scheduleId)});
            // When no proposal is found, the operation type is assumed, which leads to
            // fcs_schedule_bussoper.
            taskType = EmptyUtil.isNoEmpty(schedule) ? schedule.getString("tasktype") : ScheduleTaskTypeEnum.OPERATION.getValue();
        }else {
            DynamicObject schedule = dyn.getDynamicObject("schedule");
            taskType = schedule.getString("tasktype");
            scheduleId = schedule.getLong("id");
        }

        // Operation-type schedules open in fcs_schedule_bussoper, and every other task type opens
        // in fcs_schedule_task.
        String entity = ScheduleTaskTypeEnum.isOperation(taskType) ? "fcs_schedule_bussoper" : "fcs_schedule_task";
        openFormByPKId(scheduleId, entity);
    }

    private void openFormByPKId(Object pkId, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // Opens the record read-only in a new tab of the main page.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    private void showTaskErrorLog(DynamicObject detail) {
        Object task = detail.get("taskid");
        // Rows with no task id have no error log to show, so the click does nothing.
        if (EmptyUtil.isEmpty(task)) {
            return;
        }
        QFilter[] filters = {new QFilter("entryentity.taskid", "=", task.toString())};
        DynamicObjectCollection list = QueryServiceHelper.query("fcs_schedule_log",
                "entryentity.schejobid schejobid,entryentity.executestatus executestatus", filters);
        if (EmptyUtil.isNoEmpty(list)) {
            // Only the first matching log entry is examined, even if several entries share the
            // task id.
            DynamicObject log = list.get(0);
            // 只有执行失败才显示错误详情，其他状态不显示
            if (!EXECUTE_STATUS_FAIL.equals(log.get("executestatus"))) {
                logger.info("execute status is {}", log.get("executestatus"));
                return;
            }
            String scheJobId = log.getString("schejobid");
            if (EmptyUtil.isBlank(scheJobId)) {
                return;
            }
            // 根据scheJobId查询后台类名
            DynamicObject taskDefine = TmcDataServiceHelper.loadSingleFromCache(scheJobId, "sch_taskdefine");
            if (EmptyUtil.isEmpty(taskDefine)) {
                logger.info("not fund taskDefine class");
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("sch_errorjob_details");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taskId", task.toString());
            parameter.setCustomParam("jobname", taskDefine.getString("name"));
            // The plan name comes from opname in the newer log and from the schedule reference's
            // name in the older one.
            String scheduleName = "fcs_scheduledetailnew_log".equals(detail.getDynamicObjectType().getName()) ? "opname" : "schedule.name";
            parameter.setCustomParam("planname", detail.getString(scheduleName));
            parameter.setCustomParam("jobnumber", taskDefine.getString("number"));
            getView().showForm(parameter);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String firstEntryFlag = this.getView().getPageCache().get("firstEntryFlag");
        // The BEI restriction is added on every refresh, before the first-entry check, so it still
        // holds after a search.
        if (TmcAppEnum.BEI.getValue().equals(this.getView().getFormShowParameter().getAppId())) {
            Map<Object, DynamicObject> schedules = TmcDataServiceHelper.loadFromCache("fcs_schedule_proposal", new QFilter[]{
                    ScheduleBussinessOperateHelper.getQFilterByFilterConfig()
            });
            e.getQFilters().add(new QFilter("schedule", "in", schedules.keySet()));
        }
        // Once a search has run, the launch parameters no longer filter the list.
        if(  Boolean.TRUE.toString().equals(firstEntryFlag) ) return ;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object schemasumlogid = customParams.get("schemasumlogid");
        if (null != schemasumlogid) {
            // Two steps: find the operation summary logs under the given schema summary log, then
            // keep detail rows whose opersumlogid is among their ids. With no matching summary log
            // the id set is empty, and the filter then matches no rows.
            DynamicObjectCollection operLogDyns = QueryServiceHelper.query("fcs_scheduleopersum_log", "id", new QFilter[]{
                    new QFilter("schemasumlogid","=",schemasumlogid)
            }, null);
            Set<Long> operLogIds = operLogDyns.stream().map(v->v.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("opersumlogid","in",operLogIds);
            e.getQFilters().add(filter);
        }
        Object taskId = customParams.get("taskid");
        if (null != taskId) {
            // The passed taskid is used with "in", so it may be a single value or a collection.
            QFilter filter = new QFilter("taskid","in",taskId);
            e.getQFilters().add(filter);
        }
    }
}
