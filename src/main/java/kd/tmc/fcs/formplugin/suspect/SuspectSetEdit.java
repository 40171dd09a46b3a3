/*
 * Drives the edit form for a suspect-check setting: click listeners on five fields each check that
 * the needed entity is chosen, then open a modal dialog (field tree, match scheme or filter
 * condition). The dialog's close callback is keyed by the clicked field and writes the returned
 * JSON into a hidden *_tag field and a shortened readable text into the visible field. Property
 * changes keep dependent values consistent: a new target entity rebuilds both operation combos and
 * clears the chosen operations and match rows, and the control type decides whether landingop is
 * mandatory. Operation fields store comma-delimited keys with a leading and trailing comma, which
 * is why every parse drops the first comma before splitting.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;
import kd.tmc.fcs.common.helper.BillOperationHelper;
import kd.tmc.fcs.common.property.OpreatTypeProp;

public class SuspectSetEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // These keys double as the click switch cases and as close-callback action ids, so a new
        // picker field has to be handled in all three places.
        addClickListeners("checksignfield",
                "messagefield",
                "matchscheme",
                "destfilter",
                "checkfilter");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propkey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch(propkey) {
            case "ctrltype":
                // Any control type other than the warning value makes landingop mandatory;
                // choosing warning clears the landing operations and makes them optional again.
                if (!changeSet[0].getNewValue().toString().equals(SuspectCtrlTypeEnum.WARNING.getValue())) {
                    TmcViewInputHelper.registerMustInput(this.getView(), true, "landingop");
                } else {
                    TmcViewInputHelper.registerMustInput(this.getView(), false, "landingop");
                    this.getModel().setValue("landingop", null);
                }
                break;
            case "destentity":
                DynamicObject destEntity = (DynamicObject) this.getModel().getValue("destentity");
                if (EmptyUtil.isNoEmpty(destEntity)) {
                    // The combo items are built from the new entity's operations, filtered by the
                    // suspect white list for landingop and by the general white list for checkop.
                    BillOperationHelper.setOperateComboItem(this.getView(), destEntity.getString("number"), OpreatTypeProp.suspectWhiteList, "landingop");
                    BillOperationHelper.setOperateComboItem(this.getView(), destEntity.getString("number"), OpreatTypeProp.whiteList, "checkop");
                }
                // The old selections and match rows belonged to the previous entity, so they are
                // cleared even when the entity was only emptied.
                getModel().setValue("checkop", null);
                getModel().setValue("landingop", null);
                getModel().deleteEntryData("matchentity");
                break;
            case "checkentity":
                // Match rows pair fields of the target and check entities, so a new check entity
                // leaves them stale.
                getModel().deleteEntryData("matchentity");
                break;
            case "checkop":
                String checkop = (String)this.getModel().getValue(propkey);
                if (EmptyUtil.isNoEmpty(checkop)) {
                    // A stored value such as ",a,b," becomes "a,b," after the first comma is
                    // removed, and split drops the trailing empty string, giving [a, b] for the
                    // name lookup.
                    List<String> checkOp = Arrays.asList(checkop.replaceFirst(",", "").split(","));
                    this.getModel().setValue("checkopname", BillOperationHelper.getOpNameBykey(this.getView(), checkOp, propkey));
                } else {
                    getModel().setValue("checkopname", null);
                }
                break;
            case "landingop":
                String landingop = (String)this.getModel().getValue(propkey);
                if (EmptyUtil.isNoEmpty(landingop)) {
                    List<String> landingOp = Arrays.asList(landingop.replaceFirst(",", "").split(","));
                    this.getModel().setValue("landingopname", BillOperationHelper.getOpNameBykey(this.getView(), landingOp, propkey));
                } else {
                    getModel().setValue("landingopname", null);
                }
                break;
            case "destfilter":
            case "checkfilter":
                String describe = (String)getModel().getValue(propkey);
                // Emptying the visible text also drops the stored condition JSON, whose field key
                // is the property key plus "record_tag".
                if (EmptyUtil.isEmpty(describe)) {
                    getModel().setValue(propkey + "record_tag", null);
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Repeats the combo setup done on a destentity change, so a form opened on an existing
        // record lists the right operations.
        DynamicObject destEntity = (DynamicObject) this.getModel().getValue("destentity");
        if (EmptyUtil.isNoEmpty(destEntity)) {
            BillOperationHelper.setOperateComboItem(this.getView(), destEntity.getString("number"), OpreatTypeProp.suspectWhiteList, "landingop");
            BillOperationHelper.setOperateComboItem(this.getView(), destEntity.getString("number"), OpreatTypeProp.whiteList, "checkop");
        }

        String ctrlType = (String)this.getModel().getValue("ctrltype");
        if (EmptyUtil.isNoEmpty(ctrlType)) {
            // The boolean both registers and unregisters the mandatory flag.
            TmcViewInputHelper.registerMustInput(this.getView(), !SuspectCtrlTypeEnum.WARNING.getValue().equals(ctrlType), "landingop");
        }
    }

    /**
     * Loaded and copied records both have their landing operations pruned against the target
     * entity's current operations.
     */
    public void afterLoadData(EventObject e) {
        dealLandingOperation();
    }

    public void afterCopyData(EventObject e){
        dealLandingOperation();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String proKey = source.getKey();

        DynamicObject destEntity = (DynamicObject)getModel().getValue("destentity");
        DynamicObject checkEntity = (DynamicObject)getModel().getValue("checkentity");
        // Filter and scheme values belong to the current match-entry row; closedCallBack reads the
        // current row again, so results land on whichever row is current when the dialog closes.
        int rowIndex = getModel().getEntryCurrentRowIndex("matchentity");

        switch (proKey) {
            case "checksignfield":
            case "messagefield":
                showSelectField(proKey, destEntity);
                break;
            case "matchscheme":
                boolean destNotNull = TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "destentity");
                boolean checkNotNull = TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "checkentity");
                // The scheme pairs fields of the two entities, so the dialog opens only when both
                // are chosen.
                if (destNotNull && checkNotNull) {
                    String matchRecord = (String) this.getModel().getValue("matchrecord_tag");
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("fcs_matchscheme");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.getCustomParams().put("destentity", destEntity.getString("number"));
                    showParameter.getCustomParams().put("checkentity", checkEntity.getString("number"));
                    showParameter.getCustomParams().put("matchrecord_tag", matchRecord);
                    // The clicked key becomes the callback action id that closedCallBack switches
                    // on.
                    showParameter.setCloseCallBack(new CloseCallBack(this, proKey));
                    getView().showForm(showParameter);
                }
                break;
            case "destfilter":
                if (TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "destentity")) {
                    String destJson = (String) getModel().getValue("destfilterrecord_tag", rowIndex);
                    openFilter(destEntity.getString("number"), destJson, proKey);
                }
                break;
            case "checkfilter":
                if (TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "checkentity")) {
                    String checkJson = (String) getModel().getValue("checkfilterrecord_tag", rowIndex);
                    openFilter(checkEntity.getString("number"), checkJson, proKey);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        int rowIndex =getModel().getEntryCurrentRowIndex("matchentity");
        // When the dialog returns no data, nothing is written, so existing values stay.
        if(EmptyUtil.isNoEmpty(returnData)) {
            switch (e.getActionId()) {
                case "checksignfield":
                case "messagefield":
                    // Only the first comma-separated entry of the result is kept; for "billno,x"
                    // the stored value is "billno".
                    getModel().setValue(e.getActionId(), returnData.toString().split(",")[0]);
                    break;
                case "destfilter":
                    getModel().setValue("destfilterrecord_tag", returnData, rowIndex);
                    setFilterDescribe("destfilter", returnData, rowIndex);
                    break;
                case "checkfilter":
                    getModel().setValue("checkfilterrecord_tag", returnData, rowIndex);
                    setFilterDescribe("checkfilter", returnData, rowIndex);
                    break;
                case "matchscheme":
                    getModel().setValue("matchrecord_tag", returnData, rowIndex);
                    List<Map<String,Object>> matchList = SerializationUtils.fromJsonStringToList(returnData.toString(),Map.class);
                    StringBuilder sb = new StringBuilder();
                    // Each map in the scheme list contributes one clause of the form " and
                    // <destname> equals <checkname>".
                    matchList.forEach(m->{
                        sb.append(" and ").append(m.get("destname")).append(" ").append(ResManager.loadKDString("等于","SuspectSetEdit_0","tmc-fcs-formplugin",new Object[0]) ).append(" ").append(m.get("checkname"));
                    });
                    // Deleting the first five characters removes the leading " and "; two pairs
                    // give "A equals B and C equals D", and an empty list gives an empty string,
                    // because delete clamps its end to the length.
                    sb.delete(0,5);
                    String describe = sb.toString();
                    // Text longer than 50 characters is cut to its first 40 plus "......", so a
                    // 60-character text becomes 46 characters, while one of exactly 50 is kept
                    // whole.
                    if (describe.length() > 50) {
                        describe = describe.substring(0, 40) + "......";
                    }
                    getModel().setValue("matchscheme",describe,rowIndex);
                    break;
            }
        }
    }

    /**
     * Reads the returned JSON as a CRCondition and shows its expression description, truncated by
     * the same 50/40 rule as the match scheme.
     */
    private void setFilterDescribe(String propName, Object returnData, int rowIndex){
        CRCondition condition = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
        String desc = condition.getExprDesc();
        if (desc.length() > 50) {
            desc = desc.substring(0, 40) + "......";
        }
        getModel().setValue(propName,desc,rowIndex);
    }

    /**
     * Builds the target entity's property tree, limited to boolean fields for checksignfield and
     * to text fields for messagefield. Child-entity fields and base-data primary keys are left
     * out, and entry fields are prefixed with their entry key. The tree is sent to the selection
     * dialog as JSON.
     */
    private void showSelectField(String key,DynamicObject destEntity){
        if (TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "destentity")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tmc_selectfield");
            MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(destEntity.getString("number"));
            PropTreeBuildOption option;
            if(key.equals("checksignfield")){
                option = new PropTreeBuildOption(null, BooleanProp.class);
            }else{
                option = new PropTreeBuildOption(null, TextProp.class);
            }
            option.setCurrentEntity(destEntity.getString("number"));
            option.setIncludeChildEntity(false);
            option.setIncludeBDPropPK(false);
            option.setIncludeEntryEntityAsKeyPrefix(true);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
            String toJson = SerializationUtils.toJsonString(treeNode);
            showParameter.getCustomParams().put("treenodes", toJson);
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * The filter dialog gets the entity's property tree built with default options; the entity
     * name from the metadata is passed as entitynumber, along with any condition JSON already
     * saved.
     */
    private void openFilter(String billEntity, String conditionJson, String conditionDescCtrlKey){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        showConditionForm(conditionJson,mainType.getName(),fieldNodes, conditionDescCtrlKey);
    }

    private void showConditionForm(String conditionJson, String entityNumber,
                                   String fieldNodes, String sourceCtrlKey){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);// 过滤条件
        showParameter.getCustomParams().put("entitynumber", entityNumber);// 实体编码
        showParameter.getCustomParams().put("treenodes", fieldNodes);// 动态字段属性树数据
        // The source control key becomes the callback action id, which routes the result to the
        // destfilter or checkfilter branch.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Keeps only those landing operation keys that are still operations of the target entity with
     * a type in the suspect white list. The value is rewritten in its comma-wrapped form, or set
     * to null when nothing is left; a record without landing operations is left as it is.
     * destentity is read without a check, so the record must have it set.
     */
    private void dealLandingOperation(){
        String landingop = (String)this.getModel().getValue("landingop");
        if (EmptyUtil.isEmpty(landingop)) {
            return;
        }
        DynamicObject destEntity = (DynamicObject) this.getModel().getValue("destentity");
        String entityNumber = destEntity.getString("number");
        List<Map<String, Object>> operateListOfDestEntity = EntityMetadataCache.getDataEntityOperate(entityNumber);
        Set<String> needOperate = operateListOfDestEntity
                .stream()
                .filter(operate -> OpreatTypeProp.suspectWhiteList.contains(operate.get("type").toString()))
                .map(operate -> operate.get("key").toString())
                .collect(Collectors.toSet());
        // With landingop ",submit,audit," and only audit in needOperate, the list is [audit] and
        // the stored value becomes ",audit,".
        List<String> landingOpList = Arrays
                .stream(landingop.replaceFirst(",", "").split(","))
                .filter(needOperate::contains)
                .collect(Collectors.toList());
        getModel().setValue("landingop", landingOpList.size()>0?","+String.join(",",landingOpList)+",":null);
        // Marks the record unchanged, so this cleanup alone does not count as a user edit.
        getModel().setDataChanged(false);
    }

}
