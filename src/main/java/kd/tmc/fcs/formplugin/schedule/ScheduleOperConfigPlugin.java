/*
 * Dialog for configuring one dynamic business operation of a schedule, filled from the "initdata"
 * custom parameter (app, business object, operation, entry index, single flag, batch size and
 * earlier parameter values). showOperParam loads the parameter definition for the chosen operation
 * and embeds the fcs_schedule_paramop form in the flexpanelparam container. It caches the
 * serialized definition and the child page id. On OK, storeParamValue reads each field of that
 * child view, checks required ones and maps combo values to their captions. The result map is then
 * returned to the parent as JSON and the dialog closes. showOperParam must have run for the
 * current business object before OK, because storeParamValue relies on both cache entries.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 调度方案 - 动态业务操作 配置参数界面
 */
public class ScheduleOperConfigPlugin extends AbstractFormPlugin {
 
    /**
     * 参数面板页面id
     */
    private final static String PARAM_PAGEID = "paramPageId";
    /**
     * Key of the confirm button, the only control given a click listener.
     */
    private final static String BUTTON_OK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BUTTON_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // initdata is expected to be a map; without it the model keeps its defaults.
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)) {
            getModel().setValue("bizapp", initData.get("bizapp"));
            getModel().setValue("bussiness", initData.get("bussiness"));
            getModel().setValue("operatekey", initData.get("operatekey"));
            getModel().setValue("entryindex", initData.get("index"));
            getModel().setValue("issingle",initData.get("issingle"));
            getModel().setValue("eachbatchsize",initData.get("eachbatchsize"));
        }
        // Runs after the model is filled, since it reads bizapp, bussiness and operatekey from the
        // model.
        this.showOperParam();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)){
            String bussiness = (String) initData.get("bussiness");
            // Fills the operation combo for the business object, then sets the operation key again
            // once those items are in place.
            ScheduleBussinessOperateHelper.setOperateComboItems(bussiness, this.getView());
            String oper = (String) initData.get("operatekey");
            if (EmptyUtil.isNoEmpty(oper)){
                getModel().setValue("operatekey", oper);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        //动态操作
        if ("operatekey".equals(propName)) {
            // Only the first change is read; clearing the operation does not reload the parameter
            // panel.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (EmptyUtil.isNoEmpty(newValue)){
                this.showOperParam();
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BUTTON_OK.equals(key)) {
            try {
                // A required-parameter failure is shown as an error and the dialog stays open with
                // its input intact.
                this.returnDataToParentAndClose();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }
    private void returnDataToParentAndClose() {
        Map<String, Object> data = getOperation();
        // getOperation returns null when no operation key is chosen.
        if (null == data) {
            this.getView().showTipNotification(ResManager.loadKDString("业务操作不能为空。",
                    "ScheduleOperConfigPlugin_0", "tmc-fcs-formplugin", new Object[0]));
            return;
        }
        //参数值的取值、校验
        this.storeParamValue(data);
        // The returned JSON holds operatekey, operatename, index, issingle, eachbatchsize,
        // operParam and operParamName.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        this.getView().close();
    }

    /**
     * 获取参数配置信息，并填充data
     */
    private void storeParamValue(Map<String, Object> data) {
        String pageId = this.getPageCache().get(PARAM_PAGEID);
        // The embedded parameter form is found by the page id cached in showOperParam.
        IFormView paramView = SessionManager.getCurrent().getView(pageId);

        DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        //参数值
        Map<String, Object> paramMap = new HashMap<>(props.size() * 2);
        //参数名称
        Map<String, Object> paramNameMap = new HashMap<>(props.size() * 2);
        //参数的key 对应 params 的 key
        Map<String, JSONObject> paramComBoxMap = null;

        while (its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            //字段的值
            Object value = paramView.getModel().getValue(fieldName);
            //参数名称默认等于值
            Object nameVal = value;

            // Big-integer fields are rejected only when null, while other field types are also
            // rejected when EmptyUtil treats the value as empty.
            if (prop instanceof BigIntProp) {
                boolean isMustInput = ((BigIntProp) prop).isMustInput();
                if (isMustInput) {
                    if (value == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("参数“%s”为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]),
                                prop.getDisplayName()));
                    }
                }
            } else if (prop instanceof FieldProp) {
                boolean isMustInput = ((FieldProp) prop).isMustInput();
                if (isMustInput) {
                    if (EmptyUtil.isEmpty(value)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("参数“%s”为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]),
                                prop.getDisplayName()));
                    }
                }
            }
            if (prop instanceof ComboProp) {
                // The cached definition is parsed once, on the first combo field, and reused for
                // the rest.
                if (null == paramComBoxMap) {
                    String paramBeanStr = this.getPageCache().get("operParam");
                    DynamicParamBean bean = JSONObject.parseObject(paramBeanStr, DynamicParamBean.class);
                    paramComBoxMap = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
                }
                String[] split = StringUtils.split(fieldName, "-");
                // The combo key is the part after the last hyphen; a field named "op-1-currency"
                // is looked up as "currency".
                String realKey = split[split.length - 1];

                JSONObject json = paramComBoxMap.get(realKey);
                if (null != json) {
                    // The JSON maps a stored combo value to its caption; if the value is absent,
                    // the name falls back to the raw value.
                    Object val = json.get(value);
                    nameVal = null != val ? val : value;
                }
            }

            // Both maps share keys of the form fieldName:displayName, such as "op-amount:Amount",
            // so a value and its caption pair up.
            String fieldKey = fieldName + ":" + prop.getDisplayName().getLocaleValue();
            paramMap.put(fieldKey, value);
            paramNameMap.put(fieldKey, nameVal);

        }

        data.put("operParam", paramMap);
        data.put("operParamName", paramNameMap);
    }

    /**
     * 获取当前的业务操作
     */
    private Map<String, Object> getOperation() {
        String operValue = (String) getModel().getValue("operatekey");//  业务操作
        if (EmptyUtil.isEmpty(operValue)) {
            return null;
        }
        String bussValue = (String) getModel().getValue("bussiness");   //业务对象

        Map<String, Object> op = new HashMap<>(10);
        op.put("operatekey", operValue);
        // The operation's display name is resolved from the business object and operation key.
        op.put("operatename", FormDesignDao.getOperationName(bussValue, operValue));
        // 分录位置
        op.put("index", this.getModel().getValue("entryindex"));
        //可否多单处理
        op.put("issingle",this.getModel().getValue("issingle"));
        //业务操作 处理批次
        op.put("eachbatchsize",this.getModel().getValue("eachbatchsize"));
        return op;
    }

    /**
     * 展示业务操作参数
     */
    private void showOperParam() {
        Object appId = getModel().getValue("bizapp");//应用标识
        Object bussiness = getModel().getValue("bussiness");  //业务对象
        Object oper = getModel().getValue("operatekey");//业务操作
        Map<String, Object> initData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Map<String, Object> paramVal = null; //初始化数据中传入的参数值
        // Earlier parameter values arrive under initdata's "param" key and are used to prefill the
        // panel.
        if (initData != null) {
            Object paramObj = initData.get("param");
            if (paramObj != null) {
                paramVal = (Map<String, Object>) initData.get("param");
            }
        }
        if (bussiness != null) {
            // bizapp is cast to a reference object, so it must be set whenever bussiness is set.
            QFilter[] qf = new QFilter[]{
                    new QFilter("bizapp", "=", ((DynamicObject) appId).getPkValue()),
                    new QFilter("bussiness", "=", bussiness),
                    new QFilter("operatekey", "=", oper),
            };
            List<DynamicParamBean> params = ScheduleBussinessOperateHelper.getParamList(qf);
            FormShowParameter para = new FormShowParameter();
            if (params.size() > 0) {
                // Only the first matching definition is shown.
                DynamicParamBean model = params.get(0);
                // 回显参数
                if (paramVal != null && paramVal.size() > 0) {
                    String key = model.getUniqueKey();
                    List<ParamEntryBean> allParams = model.getParams();
                    for (ParamEntryBean each : allParams) {
                        // Saved values are keyed by the definition's unique key joined with the
                        // parameter number; key "k1" and number "amt" give "k1amt".
                        Object val = paramVal.get(key + each.getNumber());
                        if (val != null) {
                            each.setParamval(val.toString());
                        }
                    }
                }
                // 显示注意事项
                if (EmptyUtil.isNoEmpty(model.getAttention())) {
                    Label attentionAp = this.getControl("attentionap");
                    attentionAp.setText(model.getAttention());
                    this.getView().setVisible(true, "imageap", "attentionap");
                } else {
                    this.getView().setVisible(false, "imageap", "attentionap");
                }
                // 参数
                para.setFormId("fcs_schedule_paramop");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(model));
                this.getView().showForm(para);
            } else {
                para.setFormId("fcs_schedule_paramop");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamBean()));
                this.getView().showForm(para);
                this.getView().setVisible(false, "imageap", "attentionap");
            }
            // Both entries are read on OK by storeParamValue: the definition for combo captions
            // and the page id to reach the child view.
            this.getPageCache().put("operParam", (String) para.getCustomParam("operParam"));
            this.getPageCache().put(PARAM_PAGEID, para.getPageId());
        }
    }
}
