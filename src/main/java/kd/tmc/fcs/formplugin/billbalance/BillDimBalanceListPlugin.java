/*
 * Adds balance actions to the bill balance dimension configuration list. For the selected row, it
 * loads the saved entity number and filter from storage and opens the modal rebuild dialog before
 * updatebalance or deletebalance proceeds. When the dialog returns, it runs rebuildbalance or
 * deletebillbalance by id with the chosen date range and bill ids. After querybalance, it opens
 * the list of the row's balance entity.
 */
package kd.tmc.fcs.formplugin.billbalance;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 单据余额维度配置列表插件
 */
public class BillDimBalanceListPlugin extends AbstractTmcBillBaseList {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("querybalance", "updatebalance");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		switch (formOperate.getOperateKey()) {
		// The dialog is opened before the operation runs; the balance work itself happens in
		// closedCallBack.
		case "updatebalance":
			showRebuildBalanceForm("rebuildbalance");
			break;
		case "deletebalance":
			showRebuildBalanceForm("deletebillbalance");
			break;
		default:
			break;
		}
	}
	
	// 弹出重建或删除单据余额的窗口
	private void showRebuildBalanceForm(String operate) {
		// With no row selected, nothing opens.
		Long selectedId = this.getSelectedId();
		if (selectedId == null) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setFormId("fcs_rebuildbillbalance");
		QFilter qFilter = new QFilter("id", "=", selectedId);
		String selectFields = String.join(",", Arrays.asList("billentity.number", "billfilter_tag"));
		// The configuration is read from storage by id, because a list row carries only its id
		// here.
		DynamicObject billDim = QueryServiceHelper.queryOne("fcs_billdimbalance",
				selectFields, qFilter.toArray());
		parameter.setCustomParam("billentity", billDim.getString("billentity.number"));
		parameter.setCustomParam("billfilter_tag", billDim.getString("billfilter_tag"));
		parameter.setCustomParam("operate", operate);
		parameter.setCloseCallBack(new CloseCallBack(this, operate));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		switch (formOperate.getOperateKey()) {
		case "querybalance":
			this.showBillBalanceListForm();
			break;
		}
	}
	
	// 跳转到单据余额明细列表
	private void showBillBalanceListForm() {
		Long selectedId = this.getSelectedId();
		if (selectedId == null) {
			return;
		}
		QFilter qFilter = new QFilter("id", "=", selectedId);
		DynamicObject billDim = QueryServiceHelper.queryOne("fcs_billdimbalance",
				"billbalentity.number", qFilter.toArray());
		ListShowParameter parameter = ShowFormHelper.createShowListForm(billDim.getString("billbalentity.number"), true, 0, false);
		this.getView().showForm(parameter);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		// An empty result means the dialog returned nothing, so no operation runs.
		if (EmptyUtil.isEmpty(returnData)) {
			return;
		}
		switch (evt.getActionId()) {
		case "rebuildbalance":
			this.rebuildBillBalance((Map<String, Object>) returnData, "rebuildbalance");
			// The list is reloaded after a rebuild so its rows show the updated state.
			this.getView().invokeOperation("refresh");
			break;
		case "deletebillbalance":
			this.rebuildBillBalance((Map<String, Object>) returnData, "deletebillbalance");
			break;
		}
	}
	
	private void rebuildBillBalance(Map<String, Object> returnData, String operate) {
		String beginDate = (String) returnData.get("beginDate");
		String endDate = (String) returnData.get("endDate");
		String selBillIds = (String) returnData.get("billIds");
		// The selected id is read again at callback time, so the row selected when the dialog
		// closes is the one processed.
		Long selectedId = this.getSelectedId();
		OperateOption option = OperateOption.create();
		option.setVariableValue("beginDate", beginDate);
		option.setVariableValue("endDate", endDate);
		option.setVariableValue("billIds", selBillIds);
		TmcOperateServiceHelper.execOperate(operate, "fcs_billdimbalance", new Long[] { selectedId }, option);
	}
}
