/*
 * Drives a schedule-proposal bill form that embeds a schedule plan form in the "planpanel"
 * container and keeps that plan, its scheduler job and the bill in step. After data is bound, and
 * again after each save, showPlanSettingForm opens the plan form, either pre-filled for a new plan
 * or pointed at the plan already linked in "scheplan". A save on an operation-type bill first asks
 * for confirmation when checkExistIntellExecSchema reports matches for the bill number, then
 * re-invokes save with the "afterConfirm" option variable set. Every save then runs
 * validatePlanSave, which validates the embedded plan, updates its job, saves the plan and records
 * its key in "scheplan" before the bill itself is saved. preOpenForm sends existing bills to a
 * form chosen by their task type.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

public class ScheduleProposalEdit extends AbstractBasePlugIn {


    /**
     * Option variable whose presence on a save means the user already accepted the warning, so the
     * duplicate check is skipped on the re-invoked save.
     */
    private static final String AFTER_CONFIRM = "afterConfirm";

    private static final Log logger = LogFactory.getLog(ScheduleProposalEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills default the information receiver to the current user.
        this.getModel().setValue("inforeceiver", Long.valueOf(RequestContext.get().getCurrUserId()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind so the plan panel is filled for both new and existing bills.
        showPlanSettingForm();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        if ("save".equals(op.getOperateKey())) {
            if (!op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {// 尚未提示确认是否保存
                String taskType = (String) this.getModel().getValue("tasktype");
                if ("operation".equals(taskType)) {// 选择业务操作类型
                    String entityNumber = (String) this.getModel().getValue("bussiness");
                    String number = (String) this.getModel().getValue("number");
                    DynamicObjectCollection taskEntry = (DynamicObjectCollection) this.getModel().getValue("taskentry");

                    // Builds one row per task entry, all sharing the business entity number and
                    // bill number, with only the operate key varying; for example entries "audit"
                    // and "submit" give two rows and opKeys {audit, submit}.
                    Field[] fields = new Field[3];
                    fields[0] = new Field("tmc_entitynumber", DataType.StringType);
                    fields[1] = new Field("tmc_opkey", DataType.StringType);
                    fields[2] = new Field("tmc_number", DataType.StringType);
                    RowMeta rowMeta = new RowMeta(fields);
                    DataSetBuilder dsBuilder = Algo.create("ScheduleProposalEdit_save").createDataSetBuilder(rowMeta);
                    Set<String> opKeys = new HashSet<>(taskEntry.size());
                    for (DynamicObject row : taskEntry) {
                        String opKey = row.getString("operatekey");
                        opKeys.add(opKey);
                        Object[] data = new Object[3];
                        data[0] = entityNumber;
                        data[1] = opKey;
                        data[2] = number;
                        dsBuilder.append(data);
                    }
                    DataSet tmcScheduleDataSet = dsBuilder.build();
                    Set<String> entityNumbers = Collections.singleton(entityNumber);
                    Map<String, Set<String>> result = ScheduleBussinessOperateHelper.checkExistIntellExecSchema(
                            tmcScheduleDataSet, entityNumbers, opKeys);
                    // The helper's map is keyed by bill number, so only the set reported for this
                    // bill decides whether to warn.
                    Set<String> intellExecSchemaNumber = result.get(number);
                    if (EmptyUtil.isNoEmpty(intellExecSchemaNumber)) {
                        String sb = ScheduleBussinessOperateHelper.getWarningMessage(intellExecSchemaNumber) + "\r\n" + ResManager
                                .loadKDString("确定要继续保存吗？", "ScheduleProposalEdit_2", "tmc-fcs-formplugin", new Object[0]);
                        this.getView().showConfirm(sb, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener("confirm_back_save", this));
                        // The current save is cancelled; a Yes in the confirm dialog starts a new
                        // save carrying AFTER_CONFIRM.
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // Reached for every save that was not cancelled above, including job-type bills and
            // the confirmed re-invocation; a false result cancels the bill save.
            if (!validatePlanSave()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Only the "confirm_back_save" callback with a Yes result acts; any other answer leaves the
     * earlier save cancelled.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("confirm_back_save".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(AFTER_CONFIRM, "1");
            this.getView().invokeOperation("save" , option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey())) {
            IDataModel model = this.getModel();
            DynamicObject plan = (DynamicObject) model.getValue("scheplan");

            // 设置状态为暂存
            TmcViewInputHelper.setValWithoutDataChanged(model, "status", BillStatusEnum.SAVE.getValue());
            // The plan was already saved by validatePlanSave before the bill save ran, so when a
            // new bill fails to save, the just-created plan is deleted and the link cleared so
            // that no plan is left without a bill.
            if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()) {
                if (!args.getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(plan)) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("sch_schedule"),new Object[]{plan.getPkValue()});
                    model.setValue("scheplan",null);
                }
            }
            // Re-opens the plan panel so it now shows the plan through its primary key instead of
            // the new-plan parameters.
            showPlanSettingForm();
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter) source;
            if (EmptyUtil.isNoEmpty(showParameter.getPkId())) {
                DynamicObject schedule = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(showParameter.getPkId().toString()), "fcs_schedule_proposal");
                String taskType = schedule.getString("tasktype");
                if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                    showParameter.setFormId("fcs_schedule_bussoper");
                } else if (ScheduleTaskTypeEnum.isJob(taskType)) {
                    showParameter.setFormId("fcs_schedule_task");
                }
            }
        }
    }

    /**
     * Copies executor, app number and task-define id into the plan form's custom parameters, then,
     * if a plan exists, updates its scheduler job's run-by user and task class when they differ.
     * It does nothing without a plan page id and skips the job update without a linked plan.
     */
    private void changePlanJobParam() {
        String planPageId = this.getPageCache().get("planPageId");
        if (EmptyUtil.isBlank(planPageId)) {
            return;
        }
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        FormShowParameter parameter = planView.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject executor = (DynamicObject) model.getValue("executor");
        if (executor != null) {
            long executorId = executor.getLong("id");
            parameter.setCustomParam("executor", executorId);
        }
        String appId = this.getAppId();
        parameter.setCustomParam("taskappnumber", appId);
        // getExecClassName may create and save a task definition if none exists for this app.
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));
        DynamicObject schePlan = (DynamicObject) this.getModel().getValue("scheplan");
        if (EmptyUtil.isEmpty(schePlan)) {
            return;
        }
        //更新作业
        DynamicObject schJob = TmcDataServiceHelper.loadSingle(schePlan.get("job.id"), "sch_job");
        boolean isJobChange = false;
        if (executor != null) {
            long executorId = executor.getLong("id");
            // Compared by id so the job is rewritten only when the executor has really changed.
            if (schJob.getLong("runbyuser.id") != executorId) {
                isJobChange = true;
                schJob.set("runbyuser", executorId);
            }
        }
        String oldApp = schJob.getString("taskclassname.appid");
        if (!appId.equals(oldApp)) {
            isJobChange = true;
            schJob.set("taskclassname", this.getExecClass(appId));
        }
        // The job is saved only when one of the two checks found a difference, avoiding a write on
        // every bill save.
        if (isJobChange) {
            logger.info("job info change");
            TmcDataServiceHelper.save(new DynamicObject[]{schJob});
        }
    }

    /**
     * Returns false when no plan page id is cached. Field problems throw KDBizException instead of
     * returning false, so they abort the save operation with the message rather than through
     * setCancel.
     */
    private boolean validatePlanSave() {
        String planPageId = this.getPageCache().get("planPageId");
        boolean success = false;
        if (EmptyUtil.isBlank(planPageId)) {
            return success;
        }
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        IDataModel planModel = planView.getModel();
        DataEntityPropertyCollection props = planModel.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        // Every plan property except "plan" is checked: a BigIntProp that is null, or a must-input
        // FieldProp that is empty, stops the save with that property's display name.
        while (its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            if ("plan".equals(fieldName)) {
                continue;
            }
            Object value = planModel.getValue(fieldName);
            if (prop instanceof BigIntProp && value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”为必填参数，请填写。", "ScheduleOperConfigPlugin_1",
                        "tmc-fcs-formplugin", new Object[0]), prop.getDisplayName()));
            }
            if (prop instanceof FieldProp) {
                boolean isMustInput = ((FieldProp) prop).isMustInput();
                if (isMustInput && EmptyUtil.isEmpty(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”为必填参数，请填写。", "ScheduleOperConfigPlugin_1",
                            "tmc-fcs-formplugin", new Object[0]), prop.getDisplayName()));
                }
            }
        }

        Date starttime = (Date) planModel.getValue("starttime");
        Date endtime = (Date) planModel.getValue("endtime");
        // Equal start and end times pass; only an end strictly before the start is rejected.
        if (endtime.before(starttime)) {
            throw new KDBizException(ResManager
                    .loadKDString("失效时间应大于开始时间。", "ScheduleOperConfigPlugin_2", "tmc-fcs-formplugin", new Object[0]));
        }
        // Job parameters are pushed only after all checks pass, so a rejected save leaves the job
        // untouched.
        this.changePlanJobParam();

        OperationResult operationResult = planView.invokeOperation("save");
        success = operationResult.isSuccess();
        if (success) {
            DynamicObject plan = planView.getModel().getDataEntity();
            // Linking the saved plan here lets the following bill save persist the reference;
            // afterDoOperation undoes this plan if that bill save fails.
            this.getModel().setValue("scheplan", plan.getPkValue());
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存调度计划失败。", "ScheduleProposalEdit_1", "tmc-fcs-formplugin", new Object[0]));
        }
        return success;
    }

    /**
     * Opens the plan form inside "planpanel" with the bill's own status. Without a linked plan it
     * passes creation parameters, including JSON {"intellSchemaidList":[{"Id":id}],"type":"0"}
     * holding the bill id; otherwise it opens the existing plan by key.
     */
    private void showPlanSettingForm() {
        // The bill id is fixed before the bill is saved so the new plan's parameter JSON can refer
        // to it.
        long id = getOrSetBillId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("planpanel");
        parameter.setFormId("fcs_schedule_plan");
        parameter.setStatus(this.getView().getFormShowParameter().getStatus());
        IDataModel model = this.getModel();
        DynamicObject plan = (DynamicObject) model.getValue("scheplan");
        if (EmptyUtil.isEmpty(plan)) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("intellSchemaidList", Collections.singleton(Collections.singletonMap("Id", id)));
            params.put("type", "0");
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(params));
            parameter.setCustomParam("taskclassname", "kd.tmc.fcs.mservice.scheduletask.TmcScheduleTask");
            parameter.setCustomParam("taskname", ResManager
                    .loadKDString("资金任务调度作业", "ScheduleProposalEdit_0", "tmc-fcs-formplugin", new Object[0]));
            parameter.setCustomParam("schedulename", ResManager
                    .loadKDString("资金任务调度作业", "ScheduleProposalEdit_0", "tmc-fcs-formplugin", new Object[0]));
            // Task number gets a current-millisecond suffix so each newly opened plan gets a
            // different number.
            parameter.setCustomParam("tasknumber", "fcs_autocreate" + System.currentTimeMillis());
            DynamicObject executor = (DynamicObject) model.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            parameter.setPkId(plan.getPkValue());
        }
        String appId = this.getAppId();
        parameter.setCustomParam("taskappnumber", appId);
        parameter.setCustomParam("taskdefineid", getExecClassName(appId));
        // Both branches pass the app number and task-define id; "frombiz" marks the plan form as
        // opened from this bill.
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        this.getView().showForm(parameter);
        this.getPageCache().put("planPageId", parameter.getPageId());
    }

    /**
     * Returns the bill's id, and when it is zero draws one new long id for the entity's table
     * alias and writes it straight into the data entity, so later calls return the same id.
     */
    private long getOrSetBillId() {
        IBillModel billmodel = (IBillModel) this.getModel();
        long id = (Long) billmodel.getValue("id");
        if (StringUtils.isBlank(id) || id == 0L) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }

        return id;
    }

    /**
     * Always the FCS application value, used for the task-define lookup and the job's app check.
     */
    private String getAppId() {
        return TmcAppEnum.FCS.getValue();
    }

    /**
     * Looks up the task definition for the TmcScheduleTask class in the given app, loading only
     * its id; when none exists it creates and saves one named and numbered "TmcTask-" plus the app
     * id, e.g. "TmcTask-X" for app X, so later calls find it.
     */
    private DynamicObject getExecClass(String appId) {
        QFilter filter = new QFilter("classname", "=", "kd.tmc.fcs.mservice.scheduletask.TmcScheduleTask");
        filter.and("appid", "=", appId);
        DynamicObject[] load = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        if (null != load && load.length > 0) {
            return load[0];
        }
        DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
        taskDyn.set("name", "TmcTask-" + appId);
        taskDyn.set("number", "TmcTask-" + appId);
        taskDyn.set("classname", "kd.tmc.fcs.mservice.scheduletask.TmcScheduleTask");
        taskDyn.set("appid", appId);
        DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{taskDyn});
        return save[0];
    }

    /**
     * Each call goes through getExecClass, so both callers may query and, on first use, create the
     * task definition.
     */
    private String getExecClassName(String appId) {
        return this.getExecClass(appId).getString("id");
    }

}
