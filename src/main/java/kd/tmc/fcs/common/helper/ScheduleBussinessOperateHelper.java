/*
 * Rules behind the schedule proposal forms: the duplicate-schedule check for operation-type
 * proposals, the operation combo of a business object, the dynamic operation-parameter
 * definitions (fcs_schedule_dynparam) and the BEI filter configuration, which is the flag
 * "isbei" (银企互联可用) on fcs_schedule_proposal.
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

public class ScheduleBussinessOperateHelper {

    private static final String PROPOSAL = "fcs_schedule_proposal";

    /**
     * 检查已有调度方案是否已调度同一业务对象的同一操作。ds 每行为 (tmc_entitynumber, tmc_opkey,
     * tmc_number)；返回以 tmc_number 为键、其他方案编码集合为值的映射，无重复的方案不出现。
     */
    public static Map<String, Set<String>> checkExistIntellExecSchema(DataSet ds, Set<String> entityNumbers,
            Set<String> opKeys) {
        // Only operation-type proposals whose business object and task operation key are among the
        // given sets are read. These rows are then matched against ds.
        QFilter filter = new QFilter("tasktype", "=", ScheduleTaskTypeEnum.OPERATION.getValue());
        filter.and("bussiness", "in", entityNumbers).and("taskentry.operatekey", "in", opKeys);
        List<DynamicObject> rows = QueryServiceHelper.query(PROPOSAL, "number,bussiness,taskentry.operatekey",
                filter.toArray());
        Map<String, Set<String>> result = new HashMap<>();
        // Every ds row is compared with every queried row. A proposal never matches its own
        // number. For example, ds row (bill_a, submit, P1) and stored P2 on bill_a with submit
        // give {P1: [P2]}.
        for (Row row : ds) {
            String number = row.getString("tmc_number");
            for (DynamicObject other : rows) {
                if (!Objects.equals(other.getString("number"), number)
                        && Objects.equals(other.getString("bussiness"), row.getString("tmc_entitynumber"))
                        && Objects.equals(other.getString("taskentry.operatekey"), row.getString("tmc_opkey"))) {
                    // The TreeSet sorts the other numbers and lists each only once, even when one
                    // proposal matches through several task entries.
                    result.computeIfAbsent(number, k -> new TreeSet<>()).add(other.getString("number"));
                }
            }
        }
        // The DataSet is consumed by the loop and closed here, so callers must not read it again.
        ds.close();
        return result;
    }

    public static String getWarningMessage(Set<String> numbers) {
        // The numbers are joined with "、" into the message, so {P2, P3} shows as "P2、P3".
        return String.format(ResManager.loadKDString("调度方案“%s”已调度相同业务对象的相同操作。",
                "ScheduleBussinessOperateHelper_0", "tmc-fcs-common", new Object[0]), String.join("、", numbers));
    }

    /**
     * 以业务对象的全部操作填充视图的 operatekey 下拉列表。
     */
    public static void setOperateComboItems(String entityNumber, IFormView view) {
        // A blank business object leaves the combo as it was.
        if (EmptyUtil.isBlank(entityNumber)) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        // Unlike the fcs settings combos, this one takes every operation, with no operation-type
        // white list.
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityType(entityNumber).getOperations()) {
            items.add(new ComboItem(new LocaleString(String.valueOf(op.get("name"))), (String) op.get("key")));
        }
        // Always fills the control with key "operatekey".
        ComboEdit combo = view.getControl("operatekey");
        combo.setComboItems(items);
    }

    /**
     * 下拉型参数的 值→名称 映射，以参数编码为键。
     */
    public static Map<String, JSONObject> getParamComBoxMap(DynamicParamBean bean) {
        Map<String, JSONObject> map = new HashMap<>();
        if (bean != null) {
            for (ParamEntryBean param : bean.getParams()) {
                // Only combo parameters with non-empty items are mapped. Their items are parsed
                // from a JSON object of value to caption.
                if ("combo".equals(param.getType()) && EmptyUtil.isNoEmpty(param.getComboitems())) {
                    map.put(param.getNumber(), JSONObject.parseObject(param.getComboitems()));
                }
            }
        }
        return map;
    }

    /**
     * 按条件（bizapp、bussiness、operatekey）读取动态参数定义，按编码排序。
     */
    public static List<DynamicParamBean> getParamList(QFilter[] filters) {
        List<DynamicParamBean> list = new ArrayList<>();
        for (DynamicObject def : BusinessDataServiceHelper.load("fcs_schedule_dynparam",
                "number,attention,entryentity", filters, "number")) {
            DynamicParamBean bean = new DynamicParamBean();
            bean.setUniqueKey(def.getString("number"));
            bean.setAttention(def.getString("attention"));
            for (DynamicObject row : def.getDynamicObjectCollection("entryentity")) {
                ParamEntryBean param = new ParamEntryBean();
                param.setNumber(row.getString("paramnumber"));
                param.setName(row.getString("paramname"));
                param.setType(row.getString("paramtype"));
                param.setMustInput(row.getBoolean("mustinput"));
                param.setComboitems(row.getString("comboitems"));
                // paramval is not set here, so these beans carry no earlier values.
                bean.getParams().add(param);
            }
            list.add(bean);
        }
        return list;
    }

    /**
     * 银企互联（BEI）过滤配置：只取勾选了“银企互联可用”的调度方案。
     */
    public static QFilter getQFilterByFilterConfig() {
        // Matches proposals whose isbei flag is true.
        return new QFilter("isbei", "=", Boolean.TRUE);
    }
}
