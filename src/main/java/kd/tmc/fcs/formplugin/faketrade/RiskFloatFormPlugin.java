/*
 * Drives a floating risk-check panel for one business bill, identified by the "bizDataId" and
 * "entityNumber" custom parameters. After data binding, a license check decides whether to show
 * the panel or the license message. updateButtonFlex then reads the enabled warning configuration
 * for the entity and shows or enables the three tab buttons. It runs the smart-insight service and
 * the data-analysis screening, fills the failure or success card entries, and combines both
 * outcomes into a low, medium or high risk level. Clicking a tab button calls checkControl, which
 * highlights that tab, shows its "flex_" panel and hides the others.
 */
package kd.tmc.fcs.formplugin.faketrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskLevelEnum;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.helper.LicenseCheckHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * 交易风险检查-悬浮窗
 */
public class RiskFloatFormPlugin extends AbstractFormPlugin {

    /**
     * Every key here is restyled on each tab switch, including "fileanalysis", which has no click
     * listener.
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList("general", "idi", "predict", "fileanalysis"));
    private static final String BTN_GENERAL = "general";
    private static final String BTN_IDI = "idi";
    private static final String BTN_PREDICT = "predict";
    /**
     * Image paths passed to Button.setUrl to mark a check as passed or failed; BTN_NODATA is not
     * referenced below.
     */
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";
    private static final String BTN_PASS = "/icons/pc/state/success_28_28.png";
    private static final String BTN_UNPASS = "/icons/pc/state/warning34_34.png";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LicenseCheckResult licenseCheckResult = LicenseCheckHelper.checkUserInProGPTFas();
        if (!licenseCheckResult.getHasLicense()) {
            // Without a license, the main panel is hidden and the license message takes its place,
            // so none of the risk checks run.
            this.getView().setVisible(false, "flexpanelap");
            this.getView().setVisible(true, "licenseinfoflex");
            Label labelap = this.getControl("labelap");
            labelap.setText(licenseCheckResult.getMsg());
        } else {
            getView().setVisible(false, "licenseinfoflex");
            updateButtonFlex();
        }


    }


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_GENERAL, BTN_IDI,BTN_PREDICT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (BTN_GROUP.contains(key)) {
            checkControl(key);
        }
    }

    private void checkControl(String key) {
        // The selected key is kept in the page cache under "checked". The selected tab gets a blue
        // border on a light-blue background; every other tab in BTN_GROUP gets white, and its
        // "flex_" panel is hidden.
        this.getPageCache().put("checked",key);
        Map<String, Object> checkProperties = changeBorder("#2A71F5", "#E0EFFF");
        Map<String, Object> unCheckProperties = changeBorder("#FFFFFF", "#FFFFFF");
        getView().updateControlMetadata(key,checkProperties);
        getView().setVisible(Boolean.TRUE,"flex_" + key);
        Set<String> unChecks = new HashSet<>(BTN_GROUP);
        unChecks.remove(key);
        for (String unCheck : unChecks) {
            getView().updateControlMetadata(unCheck,unCheckProperties);
            getView().setVisible(Boolean.FALSE,"flex_" + unCheck);
        }
    }

    /**
     * Builds a control-metadata patch where "s" holds a style with border map "b", giving the same
     * "1px_solid_<color>" to its b, l, r and t sides, and "bc" holds the background color. An
     * empty border color leaves the style empty.
     */
    private Map<String,Object> changeBorder(String borderColor,String backColor){
        Map<String,Object> propertiesMap = new HashMap<>(16);
        Map<String,Object> style = new HashMap<>(16);
        if(!StringUtils.isEmpty(borderColor)){
            Map<String,Object> border = new HashMap<>(16);
            border.put("b","1px_solid_" + borderColor);
            border.put("l","1px_solid_" + borderColor);
            border.put("r","1px_solid_" + borderColor);
            border.put("t","1px_solid_" + borderColor);
            style.put("b",border);
        }
        propertiesMap.put("s",style);
        propertiesMap.put("bc",backColor);
        return propertiesMap;
    }

    private void updateButtonFlex() {
        String billId = (String) this.getView().getFormShowParameter().getCustomParam("bizDataId");
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        // 查询当前单据启用的风险预警配置
        QFilter filter_enable = new QFilter("enable", "=", "1");
        QFilter filter_entity = new QFilter("billentity", "=", entityNumber);
        // Only one enabled configuration row for the bill entity is read. If none exists, all
        // three feature flags below are false.
        DynamicObject risk = QueryServiceHelper.queryOne("fcs_risktrade_warn", "aiwarn,smartinsight,dataanalysis,riskscreening", new QFilter[]{filter_enable, filter_entity});

        Boolean isAiWarn = EmptyUtil.isEmpty(risk)? false :risk.getBoolean("aiwarn");
        Boolean isSmartInsight = EmptyUtil.isEmpty(risk) ? false :risk.getBoolean("smartinsight");
        Boolean dataAnalysis = EmptyUtil.isEmpty(risk) ? false : risk.getBoolean("dataanalysis");

        getView().setVisible(isAiWarn, BTN_GENERAL);
        getView().setVisible(isSmartInsight, BTN_IDI);
        getView().setVisible(dataAnalysis, BTN_PREDICT);

        getView().setVisible(isAiWarn, "labelequal");
        // The "labeladd" label appears only when all three checks are enabled.
        getView().setVisible(isAiWarn && isSmartInsight && dataAnalysis, "labeladd");

        getView().setEnable(isAiWarn, BTN_GENERAL);
        getView().setEnable(isSmartInsight, BTN_IDI);
        getView().setEnable(dataAnalysis, BTN_PREDICT);
        // The default tab is general only when all three checks are on; otherwise it is the first
        // of idi or predict that is enabled. If neither is enabled, no tab is selected.
        if(isAiWarn&isSmartInsight&dataAnalysis){
            this.checkControl(BTN_GENERAL);
        }else if(isSmartInsight){
            this.checkControl(BTN_IDI);
        }else if(dataAnalysis){
            this.checkControl(BTN_PREDICT);
        }else{
            this.checkControl(null);
        }

        //智能洞察是否通过
        boolean passSmartInsight = true;
        if(isSmartInsight){
            DynamicObject bizBill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            bizBill.set("id", billId);
            try {
                // The bill is passed to the remote service as a new object carrying only its id,
                // together with this page's ID. The result is expected to be a JSON string with a
                // "status" field.
                String result = (String) DispatchServiceHelper.invokeBizService(
                        "data",
                        "idi",
                        "IDISchemaParallelService",
                        "executeSchema",
                        new Object[]{bizBill, this.getView().getPageId()});
                // An empty result leaves the icon unchanged and counts as passed. Any
                // non-"success" status (case-insensitive), or any exception from the call, shows
                // the warning icon and fails smart insight.
                if(StringUtils.isNotEmpty(result)){
                    Map resultMap = SerializationUtils.fromJsonString(result, Map.class);
                    String status = (String)resultMap.get("status");
                    Button idi = this.getControl(BTN_IDI);
                    if("success".equalsIgnoreCase(status)){
                        idi.setUrl(BTN_PASS);
                    }else{
                        idi.setUrl(BTN_UNPASS);
                        passSmartInsight = false;
                    }
                }
            } catch (Exception e) {
                Button idi = this.getControl(BTN_IDI);
                idi.setUrl(BTN_UNPASS);
                passSmartInsight = false;
            }
        }
        //数据分析是否通过
        String msg = "";
        boolean passDataAnalysis = true;
        if (dataAnalysis) {
            // An "errorDataId" parameter means a stored fcs_errordata result is reused. Otherwise
            // the configured screening scheme is loaded and run for this bill alone. The risk row
            // is non-null here because dataAnalysis is false whenever no configuration was found.
            Long errorDataId = (Long) this.getView().getFormShowParameter().getCustomParam("errorDataId");
            DynamicObject oneResult;
            DynamicObject riskscreening = null;
            if (errorDataId != null) {
                oneResult = BusinessDataServiceHelper.loadSingle(errorDataId,"fcs_errordata");
            } else {
                Long riskscreeningId = risk.getLong("riskscreening");
                riskscreening = BusinessDataServiceHelper.loadSingle(riskscreeningId, "fcs_riskscreening");
                Long bizBillId = Long.parseLong(billId);
                Map<Long, DynamicObject> results = RiskServiceHelper.invokeProposal(Collections.singletonList(bizBillId), riskscreening, true);
                oneResult = results.get(bizBillId);
            }
            // A bill with no screening result is treated as a normal trade.
            String resultType = null != oneResult ? oneResult.getString("result") : RiskResultEnum.NORMAL_TRADE.getValue();
            Button predict = this.getControl(BTN_PREDICT);
            if (RiskResultEnum.NORMAL_TRADE.getValue().equals(resultType)){
                predict.setUrl(BTN_PASS);
            } else {
                predict.setUrl(BTN_UNPASS);
            }
            IDataModel model = this.getModel();
            // Only a result that carries entry rows is treated as a failure and rendered; each
            // entry row becomes one card whose heading is the rule type name.
            if (null != oneResult && !EmptyUtil.isEmpty(oneResult.getDynamicObjectCollection("entry"))){
                //如果单据关联到不通过结果，则把结果展示到分录组件中
                DynamicObjectCollection entry = oneResult.getDynamicObjectCollection("entry");
                //数据分析检查不通过
                passDataAnalysis = false;
                this.getView().setVisible(false,"successap");
                // 规则原因汇总
                StringBuilder sb = new StringBuilder();
                model.deleteEntryData("entryentity");
                model.batchCreateNewEntryRow("entryentity", entry.size());
                CardEntry cardEntry = this.getControl("entryentity");
                for (int i = 0; i < entry.size(); i++) {
                    // 获取校验分录的规则原因
                    sb.append(entry.get(i).getString("typename")).append('、');
                    model.setValue("texthead", entry.get(i).getString("typename"), i);
                    DynamicObjectCollection subEntry = entry.get(i).getDynamicObjectCollection("subentry");
                    int itemShow = 0;
                    for (int j = 0; j < subEntry.size(); j++) {
                        model.setValue("item" + j, subEntry.get(j).getString("errordesc"), i);
                        model.setValue("itemdetail" + j, subEntry.get(j).getString("errordescdetail"), i);
                        itemShow = j;
                    }
                    // The card has five item slots, 0 to 4, and the unused ones are hidden. For
                    // example, two sub-rows fill items 0 and 1 and hide 2, 3 and 4. An empty
                    // sub-entry still leaves slot 0 visible, because itemShow stays 0.
                    for (int k = itemShow + 1; k < 5; k++) {
                        cardEntry.setChildVisible(false, i, "carditem" + k, "itemdetail" + k);
                    }
                }
                // The rule names are joined as "A、B、", and the trailing separator is dropped to
                // give "A、B", which is inserted as %s into the risk tip.
                if (sb.indexOf("、") != -1) {
                    sb.deleteCharAt(sb.lastIndexOf("、"));
                }
                msg = sb.toString();
            }else {
                // 判断是大数据分析检查通过
                this.getView().setVisible(true, "successap");
                this.getView().setVisible(false, "entryentity");
                // In this branch the pass icon is set regardless of the result code read above.
                predict.setUrl(BTN_PASS);
                if (null == riskscreening){
                    riskscreening = BusinessDataServiceHelper.loadSingle(risk.getLong("riskscreening"),"fcs_riskscreening");
                }
                if (null != riskscreening){
                    DynamicObjectCollection entry = riskscreening.getDynamicObjectCollection("entry");
                    model.deleteEntryData("successentry");
                    model.batchCreateNewEntryRow("successentry", entry.size());
                    CardEntry cardEntry = this.getControl("successentry");
                    for (int i = 0; i < entry.size(); i++) {
                        // Only enabled sub-rows are listed; a screening entry with none has its
                        // whole card row hidden.
                        List<DynamicObject> subEntry = entry.get(i).getDynamicObjectCollection("subentry").stream().filter(t -> t.getBoolean("subenable")).collect(Collectors.toList());
                        if(subEntry.isEmpty()){
                            cardEntry.setChildVisible(false, i, "cardentryrowap1");
                        }else {
                            model.setValue("stexthead", entry.get(i).getString("successres"), i);
                            int itemShow = 0;
                            for (int j = 0; j < subEntry.size(); j++) {
                                model.setValue("sitem" + j, subEntry.get(j).getString("successdesc"), i);
                                itemShow = j;
                            }
                            for (int k = itemShow + 1; k < 5; k++) {
                                cardEntry.setChildVisible(false, i, "scarditem" + k);
                            }
                        }
                    }
                    this.getView().updateView("successentry");
                }
            }
        }
        this.getView().updateView("entryentity");
        RiskLevelEnum riskLevelEnum = RiskLevelEnum.LOW_RISK;
        String tip;
        // Both checks passing gives low risk. Only smart insight passing gives medium risk, naming
        // the failed rules. A smart-insight failure always gives high risk, and the failed rules
        // are appended when data analysis also failed. A check that is disabled counts as passed.
        if(passSmartInsight && passDataAnalysis){
            riskLevelEnum = RiskLevelEnum.LOW_RISK;
            tip = ResManager.loadKDString("由于智能洞察、大数据分析未发现异常，本单据为低风险单据。","RiskFloatFromPlugin_0", "tmc-fcs-formplugin", new Object[0]);
        }else{
            if(passSmartInsight){
                riskLevelEnum = RiskLevelEnum.MEDIUM_RISK;
                tip = ResManager.loadKDString("当前单据所有智能洞察检查项无异常，但是由于存在%s等因素，本单据为中风险单据。","RiskFloatFromPlugin_1", "tmc-fcs-formplugin", new Object[]{msg});
            }else{
                if(passDataAnalysis){
                    riskLevelEnum = RiskLevelEnum.HIGH_RISK;
                    tip = ResManager.loadKDString("当前单据存在部分智能洞察检查项存在异常，本单据为高风险单据。","RiskFloatFromPlugin_2", "tmc-fcs-formplugin", new Object[0]);
                }else{
                    riskLevelEnum = RiskLevelEnum.HIGH_RISK;
                    tip = ResManager.loadKDString("当前单据存在部分智能洞察检查项存在异常，此外，由于存在%s等因素，本单据为高风险单据。","RiskFloatFromPlugin_3", "tmc-fcs-formplugin", new Object[]{msg});
                }
            }
        }
        Label label = this.getControl("predict_end");
        label.setText(tip);
        updateContent(riskLevelEnum);
    }

    /**
     * Applies the level's icon, text and font color ("fc") to the summary controls.
     */
    private void updateContent(RiskLevelEnum riskLevelEnum) {
        Image riskIcon = this.getControl("risk_icon");
        riskIcon.setUrl(riskLevelEnum.getBackgroundImgKey());
        Label factorText = this.getControl("risk_label");
        factorText.setText(riskLevelEnum.getText());
        Map<String, Object> properties = new HashMap<>();
        properties.put("fc", riskLevelEnum.getColor());
        this.getView().updateControlMetadata("risk_label", properties);
    }


}
