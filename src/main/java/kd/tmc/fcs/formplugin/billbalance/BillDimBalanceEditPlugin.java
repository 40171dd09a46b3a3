/*
 * Drives the edit form for a bill balance dimension configuration. Choosing a source bill entity
 * rebuilds the header filter grid and the property combos, and empties the three amount entries.
 * Buttons in each entry open property pickers or filter dialogs, and their results come back
 * through closedCallBack keyed by the same control key. The filter grid's condition is serialized
 * into billfilter_tag on save and reloaded before binding. After querybalance, updatebalance or
 * deletebalance, it opens the balance list or a modal rebuild dialog, whose returned date range
 * and bill ids drive the matching operation on the current record.
 */
package kd.tmc.fcs.formplugin.billbalance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.selectprop.EntityFilterHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropParam;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * 单据余额维度配置编辑态事件插件
 */
public class BillDimBalanceEditPlugin extends AbstractFormPlugin {
	
	/**
	 * Key of the header filter grid control; the grid is rebuilt for the chosen bill entity and
	 * its condition is persisted in billfilter_tag.
	 */
	private static final String FILTERGRID = "filtergrid";
	/**
	 * Property read from bill entity references to get their entity number, which keys metadata
	 * lookups and picker forms.
	 */
	private static final String BILL_NUMBER = "number";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key registered here is routed by click, and the same keys act as action ids so
		// closedCallBack can tell which picker returned; a key added here needs a case in both
		// methods.
		addClickListeners("ie_filterset", "ie_srcbillprop", "ie_destbillprop", "ie_bizdateprop", "ie_amountprop",
				"ae_filterset", "ae_srcbillprop", "ae_destbillprop", "ae_bizdateprop", "ae_amountprop",
				"fe_filterset", "fe_srcbillprop", "fe_destbillprop", "fe_bizdateprop", "fe_amountprop", "fe_freezetypeprop",
				"be_balselprop");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is read; both handled fields are header fields.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		switch (e.getProperty().getName()) {
		case "billentity":
			billEntityOnChanged(newValue, dataEntity);
			break;
		case "dimenprops":
			// The balance property combo is rebuilt whenever the selected dimension fields change,
			// so those fields appear as choices.
			initBalPropItems((String) newValue, dataEntity);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the be_balprop choices from every BillBalanceMapEnum value followed by each selected
	 * dimension field that exists on the bill entity, labelled with its display name. The stored
	 * dimension string loses its first and last characters before being split on commas, so a
	 * value such as ",org,currency," yields org and currency. Names not found among the entity's
	 * fields are skipped. A non-empty value needs billentity to be set, because its number drives
	 * the metadata lookup.
	 */
	private void initBalPropItems(String dimenProps, DynamicObject dataEntity) {
		List<EntityPropInfo> combos = new ArrayList<>(16);
		for (BillBalanceMapEnum value : BillBalanceMapEnum.values()) {
			combos.add(EntityPropInfo.build(value.getValue(), value.getName().loadKDString()));
		}
		if (EmptyUtil.isNoEmpty(dimenProps)) {
			DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity.getString(BILL_NUMBER));
			Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
			String[] dimenFields = dimenProps.substring(1, dimenProps.length() - 1).split(",");
			for (String dimenField : dimenFields) {
				IDataEntityProperty property = fieldMap.get(dimenField);
				if (property != null) {
					combos.add(EntityPropInfo.build(dimenField, property.getDisplayName().getLocaleValue()));
				}
			}
		}
		SelectEntityPropHelper.initEnumPropItems(this.getView(), "be_balprop", combos);
	}
	
	/**
	 * Resets everything tied to the previous bill entity: the header filter grid and its saved
	 * condition, the balance entity, the property combos and all three amount entries. A null new
	 * value returns early, so clearing the field leaves the existing data untouched.
	 */
	private void billEntityOnChanged(Object newValue, DynamicObject dataEntity) {
		if (newValue == null) {
			return;
		}
		// 设置单据实体的时，重新初始化单据允许过滤的字段列表
		this.initBillFilterGrid();
		IDataModel model = this.getModel();
		// The saved filter condition and the balance entity refer to the previous entity's fields,
		// so they are cleared before the combos are rebuilt.
		model.setValue("billfilter_tag", null);
		model.setValue("billbalentity", null);
		// 重新初始化单据配置字段
		this.initBillConfigProp(dataEntity);
		// 清空初始化金额分录、金额分录和冻结分录
		dataEntity.getDynamicObjectCollection("initamountentry").clear();
		dataEntity.getDynamicObjectCollection("amountentry").clear();
		dataEntity.getDynamicObjectCollection("freezeentry").clear();
		// The entry collections were cleared directly on the data entity, so the whole view is
		// refreshed to show the change.
		this.getView().updateView();
	}
	
	/**
	 * Fills the header combos from the chosen entity's fields, each limited to one property type,
	 * then fills the dimension combo with all fields and finally the balance property combo. It
	 * runs both after binding and on an entity change, and it changes nothing when no bill entity
	 * is set.
	 */
	private void initBillConfigProp(DynamicObject dataEntity) {
		DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
		if (billEntity == null) {
			return;
		}
		IFormView formView = this.getView();
		String entityNumber = billEntity.getString(BILL_NUMBER);
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "billidprop", 
				new EntityPropTypeEnum[] { EntityPropTypeEnum.LONG });
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "orgprop", 
				new EntityPropTypeEnum[] { EntityPropTypeEnum.ORG });
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "currencyprop", 
				new EntityPropTypeEnum[] { EntityPropTypeEnum.CURRENCY });
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "startdateprop", 
				new EntityPropTypeEnum[] { EntityPropTypeEnum.DATE });
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "enddateprop", 
				new EntityPropTypeEnum[] { EntityPropTypeEnum.DATE });
		SelectEntityPropHelper.initEnumPropItems(formView, entityNumber, "dimenprops", new EntityPropTypeEnum[0]);
		// Runs last so the balance choices reflect the dimension value already stored on the
		// record.
		this.initBalPropItems(dataEntity.getString("dimenprops"), dataEntity);
	}
	
	/**
	 * Passes null to the helper when no bill entity is set.
	 */
	private void initBillFilterGrid() {
		DynamicObject billEntity = (DynamicObject) this.getModel().getValue("billentity");
		EntityFilterHelper.initFilterGrid(this.getView(), FILTERGRID, billEntity != null ? billEntity.getString(BILL_NUMBER) : null);
	}
	
	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (!(source instanceof Control)) {
			return;
		}
		// Nothing opens until a bill entity is chosen on the header, even for pickers that read
		// their entity from the selected row.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
		if (billEntity == null) {
			return;
		}
		String entityNumber = billEntity.getString(BILL_NUMBER);
		String key = ((Control)source).getKey();
		// Row-level pickers take their entity from the selected row's own bill entity field. The
		// destination bill pickers instead use the header entity and offer bill-type properties.
		switch (key) {
		case "ie_srcbillprop":
			showEntitySelectProps("initamountentry", "ie_billentity", key,
					EntityPropTypeEnum.LONG, EntityPropTypeEnum.BASEDATA);
			break;
		case "ie_bizdateprop":
			showEntitySelectProps("initamountentry", "ie_billentity", key, EntityPropTypeEnum.DATE);
			break;
		case "ie_amountprop":
			showEntitySelectProps("initamountentry", "ie_billentity", key, EntityPropTypeEnum.AMOUNT);
			break;
		case "ie_filterset":
			showBillFilterForm("initamountentry", "ie_billentity", "ie_filter_tag", key);
			break;
			
		case "ae_srcbillprop":
			showEntitySelectProps("amountentry", "ae_billentity", key,
					EntityPropTypeEnum.LONG, EntityPropTypeEnum.BASEDATA);
			break;
		case "ae_bizdateprop":
			showEntitySelectProps("amountentry", "ae_billentity", key, EntityPropTypeEnum.DATE);
			break;
		case "ae_amountprop":
			showEntitySelectProps("amountentry", "ae_billentity", key, EntityPropTypeEnum.AMOUNT);
			break;
		case "ae_filterset":
			showBillFilterForm("amountentry", "ae_billentity", "ae_filter_tag", key);
			break;
			
		case "fe_srcbillprop":
			showEntitySelectProps("freezeentry", "fe_billentity", key,
					EntityPropTypeEnum.LONG, EntityPropTypeEnum.BASEDATA);
			break;
		case "fe_bizdateprop":
			showEntitySelectProps("freezeentry", "fe_billentity", key, EntityPropTypeEnum.DATE);
			break;
		case "fe_amountprop":
			showEntitySelectProps("freezeentry", "fe_billentity", key, EntityPropTypeEnum.AMOUNT);
			break;
		case "fe_freezetypeprop":
			showEntitySelectProps("freezeentry", "fe_billentity", key, EntityPropTypeEnum.ENUM);
			break;
		case "fe_filterset":
			showBillFilterForm("freezeentry", "fe_billentity", "fe_filter_tag", key);
			break;
			
		case "ie_destbillprop":
		case "ae_destbillprop":
		case "fe_destbillprop":
			showSelectEntityProps(entityNumber, key, Boolean.TRUE, Boolean.TRUE, EntityPropTypeEnum.getBillType());
			break;
			
		case "be_balselprop":
			showBillBalSelectProps(dataEntity, key);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens a picker over the balance entity's fields for the selected billbalentry row,
	 * restricted to the property type that matches the row's be_balprop: bill id, org, currency,
	 * date or amount. A be_balprop that is not an enum value, such as a dimension field added by
	 * initBalPropItems, opens the picker with no type passed. Nothing opens when no balance entity
	 * or row is selected.
	 */
	private void showBillBalSelectProps(DynamicObject dataEntity, String actionId) {
		DynamicObject billBalEntity = dataEntity.getDynamicObject("billbalentity");
		if (billBalEntity == null) {
			return;
		}
		DynamicObject selectEntry = this.getSelectEntry("billbalentry");
		if (selectEntry == null) {
			return;
		}
		String balEntityNumber = billBalEntity.getString(BILL_NUMBER);
		String balProp = selectEntry.getString("be_balprop");
		BillBalanceMapEnum balPropEnum = BillBalanceMapEnum.getEnum(balProp);
		if (balPropEnum == null) {
			this.showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE);
			return;
		}
		switch (balPropEnum) {
		case ID:
			showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE, EntityPropTypeEnum.getBillType());
			break;
		case ORG:
			showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE, EntityPropTypeEnum.ORG);
			break;
		case CURRENCY:
			showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE, EntityPropTypeEnum.CURRENCY);
			break;
		case BIZDATE:
		case ENDDATE:
			showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE, EntityPropTypeEnum.DATE);
			break;
		case AMOUNT:
		case DEBITAMOUNT:
		case CREDITAMOUNT:
		case LSTBALANCE:
		case VALIBALANCE:
		case FREEZEBALANCE:
			showSelectEntityProps(balEntityNumber, actionId, Boolean.FALSE, Boolean.FALSE, EntityPropTypeEnum.AMOUNT);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens a single-select property picker on the given entity that includes the primary key
	 * field; its result returns to closedCallBack under actionId.
	 */
	private void showSelectEntityProps(String entityNumber, String actionId,
			boolean includeEntity, boolean includeRefProp, EntityPropTypeEnum... propTypes) {
		SelectEntityPropParam param = SelectEntityPropParam.build(entityNumber, this.getView(), this, actionId)
				.setIncludeEntity(includeEntity).setMultiSelect(false)
				.setIncludeRefProp(includeRefProp).setPropTypes(propTypes).setIncludePKField(true);
		SelectEntityPropHelper.showSelectProps(param);
	}
	
	/**
	 * Does nothing when no row is selected or the row has no bill entity.
	 */
	private void showEntitySelectProps(String entryName, String billEntityName, String actionId, EntityPropTypeEnum... propTypes) {
		String entityNumber = this.getSelectEntityNumber(entryName, billEntityName);
		if (entityNumber != null) {
			this.showSelectEntityProps(entityNumber, actionId, Boolean.TRUE, Boolean.TRUE, propTypes);
		}
	}
	
	private String getSelectEntityNumber(String entryName, String billEntityName) {
		DynamicObject selectEntry = this.getSelectEntry(entryName);
		if (selectEntry == null) {
			return null;
		}
		DynamicObject billEntity = selectEntry.getDynamicObject(billEntityName);
		return billEntity != null ? billEntity.getString(BILL_NUMBER) : null;
	}
	
	/**
	 * Only the first selected row is used; an empty selection gives null, which every caller
	 * treats as nothing to do.
	 */
	private DynamicObject getSelectEntry(String entryName) {
		EntryGrid entryGrid = this.getControl(entryName);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			return null;
		}
		DynamicObject entity = this.getModel().getDataEntity(true);
		return entity.getDynamicObjectCollection(entryName).get(selectRows[0]);
	}
	
	/**
	 * The grid is refreshed even when no row is selected.
	 */
	private void setEntryValue(String entryName, String entryPropName, String value) {
		DynamicObject selectEntry = this.getSelectEntry(entryName);
		if (selectEntry != null) {
			selectEntry.set(entryPropName, value);
		}
		this.getView().updateView(entryName);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// Combo items are set after binding so they are built from the bill entity already stored
		// on the record.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		this.initBillConfigProp(dataEntity);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// The grid must be initialized for the entity before the stored condition is loaded into
		// it.
		this.initBillFilterGrid();
		IDataModel model = this.getModel();
		EntityFilterHelper.loadFilterGrid(this.getView(), FILTERGRID, (String) model.getValue("billfilter_tag"));
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		switch (op.getOperateKey()) {
		case "save":
			// 将单据过滤的设置状态保存到字段中
			FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
			FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
			IDataModel model = this.getModel();
			// Serializing here, before save runs, is what lets beforeBindData restore the grid
			// condition when the record is opened again.
			model.setValue("billfilter_tag", SerializationUtils.toJsonString(filterGridState.getFilterCondition()));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the modal rebuild dialog with the current, possibly unsaved, entity number and filter
	 * condition. The operate string is also the callback action id, so closedCallBack sends the
	 * result to rebuildBillBalance with the same operate.
	 */
	private void showRebuildBalanceForm(String operate) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setFormId("fcs_rebuildbillbalance");
		DynamicObject billDim = this.getModel().getDataEntity();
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
		case "updatebalance":
			// updatebalance and deletebalance map to the operate keys rebuildbalance and
			// deletebillbalance, which are executed when the dialog returns.
			showRebuildBalanceForm("rebuildbalance");
			break;
		case "deletebalance":
			showRebuildBalanceForm("deletebillbalance");
			break;
		default:
			break;
		}
	}
	
	/**
	 * The balance entity number is read from the saved record by id. An unsaved record, whose id
	 * is null or 0, opens nothing, and unsaved edits to billbalentity are not used.
	 */
	private void showBillBalanceListForm() {
		Long selectedId = (Long) this.getModel().getValue("id");
		if (selectedId == null || selectedId == 0L) {
			return;
		}
		QFilter qFilter = new QFilter("id", "=", selectedId);
		DynamicObject billDim = QueryServiceHelper.queryOne("fcs_billdimbalance",
				"billbalentity.number", qFilter.toArray());
		ListShowParameter parameter = ShowFormHelper.createShowListForm(billDim.getString("billbalentity.number"), false, 0, false);
		this.getView().showForm(parameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// A picker or dialog closed without a result leaves the model unchanged.
		if (returnData == null) {
			return;
		}
		String actionId = e.getActionId();
		switch (actionId) {
		case "ie_srcbillprop":
		case "ie_destbillprop":
		case "ie_bizdateprop":
		case "ie_amountprop":
			// The action id equals the entry field key, so the selected property is written into
			// the field of the same name.
			this.setEntryValue("initamountentry", actionId, SelectEntityPropHelper.getSelectPropValues((String) returnData));
			break;
		case "ie_filterset":
			this.updateEntryFilter(returnData, "initamountentry", "ie_billentity", "ie_filterset", "ie_filter_tag");
			break;
			
		case "ae_srcbillprop":
		case "ae_destbillprop":
		case "ae_bizdateprop":
		case "ae_amountprop":
			this.setEntryValue("amountentry", actionId, SelectEntityPropHelper.getSelectPropValues((String) returnData));
			break;
		case "ae_filterset":
			this.updateEntryFilter(returnData, "amountentry", "ae_billentity", "ae_filterset", "ae_filter_tag");
			break;
			
		case "fe_srcbillprop":
		case "fe_destbillprop":
		case "fe_bizdateprop":
		case "fe_amountprop":
		case "fe_freezetypeprop":
			this.setEntryValue("freezeentry", actionId, SelectEntityPropHelper.getSelectPropValues((String) returnData));
			break;
		case "fe_filterset":
			this.updateEntryFilter(returnData, "freezeentry", "fe_billentity", "fe_filterset", "fe_filter_tag");
			break;
			
		case "be_balselprop":
			this.setEntryValue("billbalentry", actionId, SelectEntityPropHelper.getSelectPropValues((String) returnData));
			break;
			
		case "rebuildbalance":
			// The returned map carries beginDate, endDate and billIds from the rebuild dialog.
			this.rebuildBillBalance((Map<String, Object>) returnData, "rebuildbalance");
			break;
		case "deletebillbalance":
			this.rebuildBillBalance((Map<String, Object>) returnData, "deletebillbalance");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the raw filter returned by the dialog in the row's filter tag field. It then writes
	 * the converted form, built against the row's bill entity, into the filterset field that is
	 * shown to the user.
	 */
	private void updateEntryFilter(Object returnData, String entryName, String billEntityName, 
			String filterSetName, String filterValueName) {
		DynamicObject selectEntry = this.getSelectEntry(entryName);
		if (selectEntry == null) {
			return;
		}
		String filter = returnData.toString();
		selectEntry.set(filterValueName, filter);
		String entityName = selectEntry.getDynamicObject(billEntityName).getString(BILL_NUMBER);
		this.setEntryValue(entryName, filterSetName, EntityFilterHelper.getFilterGridFilter(filter, entityName).toString());
		this.getView().updateView(entryName);
	}
	
	/**
	 * Opens the filter dialog for the row's bill entity, seeded with the row's saved filter tag so
	 * existing conditions can be edited.
	 */
	private void showBillFilterForm(String entryName, String billEntityName, String filterTagName, String actionId) {
		DynamicObject selectEntry = this.getSelectEntry(entryName);
		if (selectEntry == null) {
			return;
		}
		DynamicObject billEntity = selectEntry.getDynamicObject(billEntityName);
		if (billEntity == null) {
			return;
		}
		String entityNumber = billEntity.getString(BILL_NUMBER);
		EntityFilterHelper.showBillFilterForm(entityNumber, selectEntry.getString(filterTagName), this.getView(), this, actionId);
	}
	
	/**
	 * Passes the dialog's date range and bill ids to the operation as option variables, and runs
	 * it on the in-memory record rather than on a reloaded copy.
	 */
	private void rebuildBillBalance(Map<String, Object> returnData, String operate) {
		String beginDate = (String) returnData.get("beginDate");
		String endDate = (String) returnData.get("endDate");
		String selBillIds = (String) returnData.get("billIds");
		OperateOption option = OperateOption.create();
		option.setVariableValue("beginDate", beginDate);
		option.setVariableValue("endDate", endDate);
		option.setVariableValue("billIds", selBillIds);
		DynamicObject bill = this.getModel().getDataEntity(true);
		TmcOperateServiceHelper.execOperate(operate, "fcs_billdimbalance",
				new DynamicObject[] { bill }, option);
	}
}
