/*
 * Drives the edit form for a repeat-check and amount-control rule tied to a payment access object.
 * Choosing the access object copies its target bill into "ctrlentity", along with either its
 * source bill or its custom sign, and its number. The control entity then feeds both the operation
 * combos and the filter grid. Two checkboxes, "isrepeat" and "isbyrecord", decide which fields are
 * required and which tab is shown. On save, the repeat and amount operation lists are merged into
 * "opreat", and the grid's condition is stored as JSON in "filter_tag". That JSON is loaded back
 * into the grid each time the grid is reset.
 */
package kd.tmc.fcs.formplugin.repeat;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.BillOperationHelper;
import kd.tmc.fcs.common.property.OpreatTypeProp;

public class RepeatCheckCtrlEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Tab tabAp = this.getView().getControl("tabap");
        switch (key) {
            case "ctrlentity": {
                // The saved "filter_tag" condition belongs to the previous entity, so it is
                // cleared before the grid is reset to the new entity.
                this.getModel().setValue("filter_tag", null);
                this.initFilterGrid();

                // The old operation choices belong to the previous entity, so they are cleared
                // before the combos are refilled.
                this.getModel().setValue("repeatop", null);
                this.getModel().setValue("ctrlamtop", null);

                final DynamicObject ctrlentity = this.getModel().getDataEntity().getDynamicObject("ctrlentity");
                if (EmptyUtil.isNoEmpty(ctrlentity)) {
                    // Combo items are refilled only when an entity remains; for a cleared entity
                    // the old items are left.
                    BillOperationHelper.setOperateComboItem(this.getView(), ctrlentity.getString("number"),
                            OpreatTypeProp.whiteList, new String[]{ "ctrlamtop", "repeatop" });
                }
                break;
            }
            case "payaccess": {
                DynamicObject payaccess = (DynamicObject) this.getModel().getValue("payaccess");
                if (EmptyUtil.isNoEmpty(payaccess)) {
                    Boolean isCustom = payaccess.getBoolean("iscustomentity");
                    this.getModel().setValue("ctrlentity", payaccess.get("destentity"));
                    // A custom access object has no source bill, so exactly one of "srcentity" and
                    // "customsign" is filled.
                    this.getModel().setValue("srcentity", isCustom ? null : payaccess.get("srcentity"));
                    this.getModel().setValue("customsign", isCustom ? payaccess.getString("customsign") : null);
                    this.getModel().setValue("number", payaccess.getString("number"));
                } else {
                    // Clearing the access object clears everything that was copied from it.
                    this.getModel().setValue("ctrlentity", null);
                    this.getModel().setValue("srcentity", null);
                    this.getModel().setValue("customsign", null);
                    this.getModel().setValue("number", null);
                }
                break;
            }
            case "isrepeat": {
                Boolean isRepeat = (Boolean) this.getModel().getValue("isrepeat");
                // Enabling repeat check defaults the operations to save and submit, stored in the
                // comma-wrapped form ",save,submit,". This value is set without raising a property
                // change, so the ctrlentity handling is not re-run.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repeatop", isRepeat ? ",save,submit," : null);
                // 设置重复校验规则相关字段必录
                this.setMustInputRepeat();
                // 根据是否重复校验激活tabpage
                tabAp.activeTab(isRepeat ? "tabrepeat" : "tabctrlamt");
                break;
            }
            case "isctrlamt": {
                Boolean isCtrlAmt = (Boolean) this.getModel().getValue("isctrlamt");
                // 根据是否控金额激活tabpage
                tabAp.activeTab(isCtrlAmt ? "tabctrlamt" : "tabrepeat");
                break;
            }
            case "isbyrecord": {
                this.setMustInputByRecord();
                break;
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "isctrlamt":
            case "isrepeat": {
                DynamicObject payAccess = (DynamicObject) this.getModel().getValue("payaccess");
                // Both checkboxes are refused until an access object is chosen; cancelling plus
                // updateView puts the checkbox back to its stored value.
                if (EmptyUtil.isEmpty(payAccess)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金支付准入对象。", "RepeatCheckCtrlTabAmtEdit_1", "tmc-fcs-formplugin", new Object[]{}));
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Preset records have all their configuration groups disabled.
        this.getView().setEnable(!((Boolean) this.getModel().getValue("ispreset")), "baseinfo", "repeatrule", "repeatfitter", "ctrlamtconfig", "ctrlamtrule", "subentryrule");

        this.setMustInputRepeat();
        this.setMustInputByRecord();

        // The entity is already bound here, so the combos are filled for the loaded record as well
        // as after a user change.
        DynamicObject ctrlentity = this.getModel().getDataEntity().getDynamicObject("ctrlentity");
        if (EmptyUtil.isNoEmpty(ctrlentity)) {
            BillOperationHelper.setOperateComboItem(this.getView(), ctrlentity.getString("number"),
                    OpreatTypeProp.whiteList, new String[]{ "ctrlamtop", "repeatop" });
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The grid is set up before binding so that the saved filter is in place when the form
        // shows.
        this.initFilterGrid();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存时，将控金额和重复校验的操作合并存储在opreat字段
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("save".equals(op.getOperateKey())) {
            String op_repeat = (String) this.getModel().getValue("repeatop");
            String op_ctrlamt = (String) this.getModel().getValue("ctrlamtop");
            Set<String> opSet = new HashSet<>();
            if (EmptyUtil.isNoEmpty(op_repeat)) {
                // Stored values are wrapped in commas; removing the first comma and splitting
                // drops the trailing empty part, so ",save,submit," yields {save, submit}.
                opSet.addAll(Arrays.stream(op_repeat.replaceFirst(",", "").split(",")).collect(Collectors.toSet()));
            }
            if (EmptyUtil.isNoEmpty(op_ctrlamt)) {
                opSet.addAll(Arrays.stream(op_ctrlamt.replaceFirst(",", "").split(",")).collect(Collectors.toSet()));
            }
            // Example: ",save,submit," and ",submit,audit," merge into a set of three keys. These
            // are rewritten as ",k1,k2,k3," in HashSet order, so the order of the keys is not
            // fixed.
            if (EmptyUtil.isNoEmpty(opSet)) {
                StringBuilder opStr = new StringBuilder();
                opSet.forEach(o -> opStr.append(",").append(o));
                opStr.append(",");
                this.getModel().setValue("opreat", opStr.toString());
            } else {
                // When both lists are empty, "opreat" is cleared as well.
                this.getModel().setValue("opreat", null);
            }

            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            // The current grid condition is saved as JSON, which loadConditionByFilter reads back.
            this.getModel().setValue("filter_tag", SerializationUtils.toJsonString(filterGridState.getFilterCondition()));
        }
    }

    /**
     * <p>启用重复校验时，重复校验操作及提示信息必录</p>
     */
    private void setMustInputRepeat() {
        Boolean isRepeat = (Boolean) this.getModel().getValue("isrepeat");
        TmcViewInputHelper.registerMustInput(this.getView(), isRepeat, new String[]{ "repeatop", "repeatmessage" });
        // The by-record rule depends on "isrepeat", so it is re-applied whenever the repeat flag
        // changes.
        this.setMustInputByRecord();
    }

    /**
     * <p>启用重复校验且不按记录校验时，源单内码字段必录</p>
     */
    private void setMustInputByRecord() {
        Boolean isByRecord = (Boolean) this.getModel().getValue("isbyrecord");
        Boolean isRepeat = (Boolean) this.getModel().getValue("isrepeat");
        // Example: with repeat on and by-record off the field is required; turning either one the
        // other way makes it optional.
        TmcViewInputHelper.registerMustInput(this.getView(), (isRepeat && !isByRecord), new String[]{ "srcbillidfield" });
        if (isByRecord) {
            // Per-record checking does not use the field, so its value is dropped.
            getModel().setValue("srcbillidfield", null);
        }
    }

    /**
     * 初始化过滤条件
     * <p><b>过滤器列表设置数据源</b></p>
     */
    private void initFilterGrid() {
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("ctrlentity");
        if (dataSource != null) {
            String number = dataSource.getString("number");
            this.initFilterByDataSource("filtergrid", number);
        } else {
            // A null number leaves the grid without an entity.
            this.initFilterByDataSource("filtergrid", null);
        }
    }

    /**
     * 根据数据源更新过滤列表
     *
     * @param filterProp        过滤列表控件ID
     * @param dataSourceNumber  数据源实体标识
     */
    private void initFilterByDataSource(String filterProp, String dataSourceNumber) {
        FilterGrid filterGrid = this.getView().getControl(filterProp);
        // 清空过滤列表
        filterGrid.setEntityNumber(dataSourceNumber);
        // Resetting to an empty condition first means that, without saved JSON, the grid ends up
        // empty rather than keeping conditions from another entity.
        filterGrid.SetValue(new FilterCondition());
        this.getView().updateView(filterProp);

        this.loadConditionByFilter("filter_tag", "filtergrid");
    }

    /**
     * 根据filter_tag的json数据初始化过滤数据
     *
     * @param filterCon  过滤条件json字段标识
     * @param filterGrid 过滤列表控件ID
     */
    private void loadConditionByFilter(String filterCon, String filterGrid) {
        String filter = (String) this.getModel().getValue(filterCon);
        if (EmptyUtil.isNoEmpty(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            // An empty or unparsable result leaves the empty condition set by
            // initFilterByDataSource.
            if (filterCondition != null) {
                FilterGrid filterControl = this.getView().getControl(filterGrid);
                filterControl.SetValue(filterCondition);
            }
        }
    }
}
