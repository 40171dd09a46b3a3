/*
 * Lets the user pick business bills for a balance rebuild and sends the choice back to the calling
 * form. Clicking the selbill control opens a list of the entity named in the "billentity" custom
 * parameter. The list's close callback, tagged "selbill", stores the chosen primary keys as a
 * comma-joined string in the page cache and shows the bill numbers in the field. When the "ok"
 * operation succeeds, the parent receives the bill IDs and the date range, and the form closes.
 */
package kd.tmc.fcs.formplugin.billbalance;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.selectprop.EntityFilterHelper;

/**
 * @Description: 重算业务核对余额管理
 */
public class RebuildBillBalancePlugin extends AbstractFormPlugin {
    private static final String PROP_SELBILL = "selbill";
    private static final String PARAM_SELBILLID = "selbillid";
    private static final String OP_OK = "ok";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "ok" click itself is not handled in click; its result is processed in
        // afterDoOperation once the operation succeeds.
        this.addClickListeners(PROP_SELBILL, OP_OK);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        String key = ((Control) source).getKey();
        if (PROP_SELBILL.equals(key)) {
            this.openBillForm();
        }
    }

    private void openBillForm() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        // The "billentity", "operate" and "billfilter_tag" custom parameters are read from
        // whatever the opening form passed in; a missing key yields null.
        String billEntity = (String) customParams.get("billentity");
        // 获取业务单据的列表页面
        ListShowParameter listParameter = ShowFormHelper.createShowListForm(billEntity, true);

        // 设置弹出列表的过滤条件
        String operate = (String) customParams.get("operate");
        // The configured grid filter is applied to every operation except "deletebillbalance",
        // whose list is shown unfiltered. An empty filter tag also leaves the list unfiltered.
        if (!"deletebillbalance".equals(operate)) {
            String billFilterTag = (String) customParams.get("billfilter_tag");
            if (EmptyUtil.isNoEmpty(billFilterTag)) {
                QFilter billFilter = EntityFilterHelper.getFilterGridFilter(billFilterTag, billEntity);
                listParameter.getListFilterParameter().setFilter(billFilter);
            }
        }
        // The action ID "selbill" is what closedCallBack uses to recognise this list's return
        // data.
        CloseCallBack closeCallBack = new CloseCallBack(this, PROP_SELBILL);
        listParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();

        // 处理单据列表返回数据
        if (PROP_SELBILL.equals(actionId)) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) evt.getReturnData();
            // A cancelled or empty selection returns early, so the earlier cache entry and field
            // value stay as they were.
            if (EmptyUtil.isEmpty(selectedRow)) {
                return;
            }
            List<Object> billIds = selectedRow.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // Each row's display value is its bill number, or its number field when the bill
            // number is empty.
            List<String> billNos = selectedRow.stream().map(d -> EmptyUtil.isNoEmpty(d.getBillNo()) ? d.getBillNo() : d.getNumber()).collect(Collectors.toList());
            // IDs and numbers keep the same row order. For example, rows with keys 101 and 102
            // produce "101,102" in the cache.
            String selBillIds = billIds.stream().map(Object::toString).collect(Collectors.joining(","));
            String selBillNos = String.join(",", billNos);
            this.getPageCache().put(PARAM_SELBILLID, selBillIds);
            // 单据编号设置不触发值改变事件
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), PROP_SELBILL, selBillNos);
            getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A hand edit of the bill field drops the IDs of the earlier pick, so its text is returned.
        if (PROP_SELBILL.equals(e.getProperty().getName())) {
            this.getPageCache().put(PARAM_SELBILLID, null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult opResult = args.getOperationResult();
        if (opResult == null || !opResult.isSuccess())
            return;

        if (OP_OK.equals(args.getOperateKey())) {
            // 返回数据到父页面
            Map<String, Object> returnData = new HashMap<>();
            // The cached IDs are preferred. If nothing was picked from the list, or the field was
            // edited by hand since, the raw field text is returned under the same "billIds" key.
            String selBillId = this.getPageCache().get(PARAM_SELBILLID);
            if (EmptyUtil.isNoEmpty(selBillId)) {
                returnData.put("billIds", selBillId);
            } else {
                // 未缓存单据ID时取界面上的单据值
                Object selbillNos = this.getModel().getValue(PROP_SELBILL);
                returnData.put("billIds", selbillNos);
            }
            Date beginDate = (Date) this.getModel().getValue("beginDate");
            if (beginDate != null) {
                // The begin date is omitted from the return map when it is blank. The end date, by
                // contrast, always goes back and falls back to today.
                returnData.put("beginDate", DateUtils.formatString(beginDate, "yyyy-MM-dd"));
            }
            Date endDate = (Date) this.getModel().getValue("endDate");
            if (endDate == null) {
                endDate = DateUtils.getCurrentDate();
            }
            returnData.put("endDate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
