/*
 * Drives the edit form for a payment access object, which pairs a target bill with either a source
 * bill or a custom sign. The bind and field-change handlers share three flags: "iscustomentity",
 * "isbotpadd" and the chosen entities. From these flags they decide which fields are required,
 * which are visible and which values get cleared. Picking both bills looks up conversion rules
 * between them, which sets "isbotpadd" and fills the number and name. The two link fields open a
 * modal field-picker tree built from the target bill's metadata. The close callback writes the
 * picked field key back into whichever field opened the picker.
 */
package kd.tmc.fcs.formplugin.payaccess;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.BillTreeBuildParameter;
import kd.tmc.fcs.common.helper.EntityParseHelper;

/**
 * <p>资金支付准入对象</p>
 */
public class PayAccessEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // The button listeners make clicks on the two link text fields reach click(), which opens
        // the field picker instead of accepting typed input.
        super.registerListener(e);
        TextEdit destLkField = this.getControl("destlkfield");
        destLkField.addButtonClickListener(this);

        TextEdit destLkPkField = this.getControl("destlkpkfield");
        destLkPkField.addButtonClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These run on every bind, so setSrcEntityMustInput also clears the values that do not fit
        // the loaded custom flag, not only after a user edit.
        this.setSrcEntityMustInput();
        this.setLkMustInput();
        this.setCustomShowOrHiden();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A record that other data already refers to is switched to view status here, before
        // binding.
        this.checkBaseDateRefrence();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
       String key = e.getProperty().getName();
       switch (key) {
           case "iscustomentity": {
               this.setSrcEntityMustInput();
               this.setCustomShowOrHiden();
               this.clearSrcEntityInfo();
               break;
           }
           case "destentity": {
               // Both link fields hold field keys of the previous target bill, so they are cleared
               // whenever the target changes.
               this.getModel().setValue("destlkfield", null);
               this.getModel().setValue("destlkpkfield", null);
               // Rule lookup only acts once both source and target are set, so either entity
               // change re-runs it.
               this.checkRuleInfo();
               break;
           }
           case "srcentity": {
               this.checkRuleInfo();
               break;
           }
           case "isbotpadd": {
               this.setCustomShowOrHiden();
               this.setLkMustInput();
               // Clearing happens only when the flag becomes true, matching the required-field
               // rule that link fields are required only while the flag is off.
               this.clearLkInfo();
               break;
           }
       }
    }

    /**
     * <p>资金准入对象根据勾选是否为自定义单据对对应控件进行设置</p>
     * - 自定义单据-不选源单据-必录自定义标识
     * - 非自定义单据-必录源单据-不录自定义标识
     */
    private void setSrcEntityMustInput() {
        final boolean isCustomEntity = (boolean) this.getModel().getValue("iscustomentity");
        TmcViewInputHelper.registerMustInput(this.getView(), !isCustomEntity, new String[]{ "srcentity" });
        TmcViewInputHelper.registerMustInput(this.getView(), isCustomEntity, new String[]{ "customsign" });
        // 清除源单据或自定义标识信息
        if (isCustomEntity) {
            // 自定义单据不选源单据，也不勾选下推适配
            this.getModel().setValue("isbotpadd", false);
            this.getModel().setValue("srcentity", null);
        } else {
            // 非自定义单据不用录自定义标识
            this.getModel().setValue("customsign", null);
        }
        // 自定义单据时隐藏源单据对象字段
        this.getView().setVisible(!isCustomEntity, new String[]{ "isbotpadd", "srcentity" });
    }

    /**
     * <p>清除与源单据对象相关字段的录入</p>
     */
    private void clearSrcEntityInfo() {
        final boolean isCustomEntity = (boolean) this.getModel().getValue("iscustomentity");
        // 源单据不录入自定义标识，自定义单据不录入源单据字段
        if (isCustomEntity) {
            // 自定义单据不录入源单据字段
            this.getModel().setValue("srcentity", null);
        } else {
            // 源单据对象不选择自定义标识
            this.getModel().setValue("customsign", null);
        }
    }

    /**
     * <p>勾选下推适配时清除关联字段、关联点</p>
     */
    private void clearLkInfo() {
        final boolean isBotpAdd = (boolean) this.getModel().getValue("isbotpadd");
        // When the flag is false the link values are kept, since they become required again.
        if (isBotpAdd) {
            this.getModel().setValue("destlkfield", null);
            this.getModel().setValue("destlkpkfield", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            // 关联字段/关联点弹出字段选择
            if ("destlkfield".equals(key) || "destlkpkfield".equals(key)) {
                this.showSelectField(key);
            }
        }
    }

    /**
     * 目标单据字段值选择控制<br/>
     * - 目标单据关联字段（树形选择至字段）<br/>
     * - 目标单据内码（树形选择至字段）<br/>
     *
     * @param key 触发选择的控件标识
     */
    private void showSelectField(String key) {
        final DynamicObject destEntity = (DynamicObject) this.getModel().getValue("destentity");
        // Without a target bill there is no metadata to build a tree from, so only the
        // required-input check for "destentity" runs and no form is shown.
        if (EmptyUtil.isEmpty(destEntity)) {
            TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "destentity");
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tmc_selectfield");

            TreeNode treeNode;
            // The metadata is looked up by the target bill's "number", so both tree kinds describe
            // the same target entity.
            MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(destEntity.getString("number"));
            // 关联字段：获取单据字段树
            if ("destlkfield".equals(key)) {
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
                treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            } else {
                // 单据内码：树形结构
                PropTreeBuildOption option = new PropTreeBuildOption();
                option.setCurrentEntity(destEntity.getString("number"));
                option.setIncludeChildEntity(false);
                // This builder is limited to physical fields of the main entity, with no child
                // entities and no basedata primary keys, and entry fields are prefixed by their
                // entry key.
                option.setIncludeBDPropPK(false);
                option.setOnlyPhysicsField(true);
                option.setIncludeEntryEntityAsKeyPrefix(true);
                treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
            }
            String toJson = SerializationUtils.toJsonString(treeNode);
            showParameter.getCustomParams().put("treenodes", toJson);
            // The action id is the triggering field key, which is how closedCallBack knows which
            // field to fill.
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String returnData = (String) e.getReturnData();
        switch (e.getActionId()) {
            case "destlkfield":
                // 返回值为内码字段时，取逗号前的字段标识
                if (returnData != null && returnData.contains(ResManager.loadKDString("%s内码", "PayAccessEdit_1", "tmc-fcs-common", new Object[] { "." }))) {
                    // Only the part before the first comma is kept, so a return value such as
                    // "a,b" stores "a".
                    String[] split = returnData.split(",");
                    this.getModel().setValue("destlkfield", split[0]);
                }
                break;
            case "destlkpkfield":
                // Unlike "destlkfield", any non-null selection is accepted here, again keeping
                // only the text before the first comma.
                if (returnData != null) {
                    this.getModel().setValue("destlkpkfield", returnData.split(",")[0]);
                }
                break;
        }
    }

    /**
     * <p>未勾选下推适配时，必录关联字段以及关联点</p>
     */
    private void setLkMustInput() {
        final boolean isBotpAdd = (boolean) this.getModel().getValue("isbotpadd");
        // Example: with "isbotpadd" false both link fields become required; once it is true,
        // neither is.
        TmcViewInputHelper.registerMustInput(this.getView(), !isBotpAdd, new String[]{ "destlkfield", "destlkpkfield" });
    }

    /**
     * <p>单据标识，关联字段，关联点的隐藏显示控制</p>
     */
    private void setCustomShowOrHiden() {
        final boolean isBotpAdd = (boolean) this.getModel().getValue("isbotpadd");
        final boolean isCustomEntity = (boolean) this.getModel().getValue("iscustomentity");
        // Example: a non-custom bill with "isbotpadd" true hides all three link fields, while a
        // custom bill shows them whatever the flag.
        this.getView().setVisible(isCustomEntity || !isBotpAdd, new String[]{ "destlkpkfield", "srclkprop", "destlkfield" });
        this.getView().setVisible(isCustomEntity, new String[]{ "customsign" });
    }

    /**
     * <p>校验是否被业务引用，被引用时设为查看状态</p>
     */
    private void checkBaseDateRefrence() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The reference check is keyed by this form's entity type name and the primary key of the
        // loaded record.
        boolean refrenced = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntity().getDataEntityType().getName(), dataEntity.getPkValue());
        if (refrenced) {
            // Only the show parameter's status is changed, so this runs in afterLoadData, before
            // the form binds.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * <p>选择了两个单据对象后需要获取是否支持下推适配</p>
     */
    private void checkRuleInfo() {
        final DynamicObject destEntity = (DynamicObject) this.getModel().getValue("destentity");
        final DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");
        // 目标单据和源单据都录入完成之后，设置准入名称，编码，是否下推适配
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{ destEntity, srcEntity })) {
            final String srcNumber = srcEntity.getString("number");
            final String destNumber = destEntity.getString("number");
            List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(srcNumber, destNumber);
            // The flag is true exactly when at least one conversion rule exists from source to
            // target.
            this.getModel().setValue("isbotpadd", EmptyUtil.isNoEmpty(rules));
            // Example: source "a" and target "b" give number "a -> b"; the name is built the same
            // way from the two names.
            this.getModel().setValue("number", srcNumber + " -> " + destNumber);
            this.getModel().setValue("name", srcEntity.getString("name") + " -> " + destEntity.getString("name"));
        }
    }

}
