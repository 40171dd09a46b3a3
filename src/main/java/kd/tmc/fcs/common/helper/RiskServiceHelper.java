/*
 * 风险筛查引擎与实时进度入口。
 * invokeProposal：按筛查方案（fcs_riskscreening）筛查单据。方案记录被筛查的单据实体（billentity），
 * 分录 entry 为规则类型（typename、successres），子分录 subentry 为规则（subenable、successdesc、
 * failuredesc 及以 FilterCondition JSON 存于 condition_tag 的条件）。每条启用规则的条件行转为同运算符的
 * QFilter，与 "id in 单据" 一起查询，查到的单据即命中。每张单据得到一条 fcs_errordata：命中时结果为
 * 风险交易，每个命中的规则类型一行分录、每条命中规则一行子分录（每类至多 5 行）；未命中为正常交易、无分录。
 * save 为 true 时保存结果，并替换该单据在同一方案下的旧结果。
 * showRealProgressTask：在给定视图上打开实时进度页，并在该视图页面缓存中记下 alreadyShowTask。
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fcs.common.enums.RiskResultEnum;

/**
 * 风险筛查帮助类
 */
public class RiskServiceHelper {

    /** 实时进度页 */
    public static final String REAL_PROGRESS_FORM = "fcs_realprogress";
    /**
     * Result entity holding one record per screened bill that exists.
     */
    private static final String ERROR_DATA = "fcs_errordata";
    /** 悬浮窗每个规则类型只有 5 个展示位 */
    private static final int MAX_SUB_ROWS = 5;

    /**
     * 按方案筛查单据（方案不存在时抛出业务异常）。billIds 的元素可为 Long、Integer 或数字字符串
     * （来自 JSON）；不存在的单据不出结果。停用或无条件的规则不参与筛查。
     *
     * @return 单据 id（Long）→ fcs_errordata 结果
     */
    public static Map<Long, DynamicObject> invokeProposal(List<Long> billIds, DynamicObject scheme, boolean save) {
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("风险筛查方案不存在。", "RiskServiceHelper_0", "tmc-fcs-common"));
        }
        Set<Long> ids = new LinkedHashSet<>();
        // The list is read as List<?> because callers may pass JSON-built lists holding Integer or
        // String despite the signature. "123 " becomes 123L. The LinkedHashSet keeps first-seen
        // order and drops duplicates, so [1, "1", 2] becomes {1, 2}.
        for (Object id : (List<?>) billIds) {
            ids.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim()));
        }
        Map<Long, DynamicObject> results = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return results;
        }
        String entity = scheme.getDynamicObject("billentity").getString("number");
        // Loading only "id" filters out ids with no bill. From here on, the keys of results are
        // the bills that are screened.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "in", ids).toArray())) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(ERROR_DATA);
            result.set("billid", bill.getLong("id"));
            result.set("billentity", entity);
            result.set("riskscreening", scheme.getPkValue());
            result.set("checktime", new Date());
            results.put(bill.getLong("id"), result);
        }
        // If none of the bills exist, the method returns before reading any rule, and nothing is
        // saved.
        if (results.isEmpty()) {
            return results;
        }
        for (DynamicObject type : scheme.getDynamicObjectCollection("entry")) {
            // 本规则类型下，各单据的命中子分录
            Map<Long, DynamicObjectCollection> typeRows = new HashMap<>();
            for (DynamicObject rule : type.getDynamicObjectCollection("subentry")) {
                // A disabled rule yields no rows. It is skipped in the same way as a rule without
                // conditions.
                List<SimpleFilterRow> rows = rule.getBoolean("subenable") ? conditionRows(rule) : List.of();
                if (rows.isEmpty()) {
                    continue;
                }
                // Each rule runs as one query over all screened bills. Every hit gets a row, even
                // if the same bill already hit another rule of this type.
                for (DynamicObject hit : hits(entity, results.keySet(), rows)) {
                    // A bill's type row is created at its first hit within this type only. Because
                    // typeRows is rebuilt for each type, a bill hitting two types gets two entry
                    // rows.
                    DynamicObjectCollection subRows = typeRows.computeIfAbsent(hit.getLong("id"), id -> {
                        DynamicObject typeRow = results.get(id).getDynamicObjectCollection("entry").addNew();
                        typeRow.set("typename", type.getString("typename"));
                        return typeRow.getDynamicObjectCollection("subentry");
                    });
                    // Hits beyond the fifth within one type are not written. The bill still counts
                    // as a risk trade, because its entry is already non-empty.
                    if (subRows.size() < MAX_SUB_ROWS) {
                        DynamicObject subRow = subRows.addNew();
                        subRow.set("errordesc", rule.getString("failuredesc"));
                        // Each condition is shown with the bill's actual value. For example, field
                        // amount, compare type ">", value 100 and bill value 500 give "amount >
                        // 100（500）". Several conditions are joined by "；".
                        subRow.set("errordescdetail", rows.stream()
                                .map(r -> r.getFieldName() + " " + r.getCompareType() + " " + r.getValue()
                                        + "（" + hit.get(r.getFieldName()) + "）")
                                .collect(Collectors.joining("；")));
                    }
                }
            }
        }
        // The result is decided only after all types have run. An empty entry gives NORMAL_TRADE
        // ("0"); anything else gives RISK_TRADE ("1").
        for (DynamicObject result : results.values()) {
            result.set("result", (result.getDynamicObjectCollection("entry").isEmpty()
                    ? RiskResultEnum.NORMAL_TRADE : RiskResultEnum.RISK_TRADE).getValue());
        }
        if (save) {
            saveResults(scheme.getPkValue(), results);
        }
        return results;
    }

    /** 规则条件（FilterCondition JSON）的条件行，无条件时为空 */
    private static List<SimpleFilterRow> conditionRows(DynamicObject rule) {
        String json = rule.getString("condition_tag");
        FilterCondition condition = json == null || json.isBlank() ? null
                : SerializationUtils.fromJsonString(json, FilterCondition.class);
        // A blank JSON, or a condition without rows, gives an empty list, which makes the caller
        // skip the rule.
        return condition == null || condition.getFilterRow() == null ? new ArrayList<>() : condition.getFilterRow();
    }

    /** 满足全部条件行的单据，带条件字段的值 */
    private static DynamicObject[] hits(String entity, Set<Long> ids, List<SimpleFilterRow> rows) {
        QFilter filter = new QFilter("id", "in", ids);
        Set<String> fields = new LinkedHashSet<>();
        // The id plus every condition field are loaded, so the detail text can read the hit's
        // values. The set lists a field used by two rows only once.
        fields.add("id");
        for (SimpleFilterRow row : rows) {
            // Each row is ANDed onto the id filter with its own field, compare type and value, so
            // a bill must meet all rows.
            filter.and(row.getFieldName(), row.getCompareType(), row.getValue());
            fields.add(row.getFieldName());
        }
        return BusinessDataServiceHelper.load(entity, String.join(",", fields), filter.toArray());
    }

    /** 删除这些单据在同一方案下的旧结果，再保存新结果 */
    private static void saveResults(Object schemeId, Map<Long, DynamicObject> results) {
        // Only results of this scheme for these bills are replaced. Results from other schemes
        // stay.
        QFilter old = new QFilter("riskscreening", "=", schemeId).and("billid", "in", results.keySet());
        Object[] oldIds = Arrays.stream(BusinessDataServiceHelper.load(ERROR_DATA, "id", old.toArray()))
                .map(DynamicObject::getPkValue).toArray();
        if (oldIds.length > 0) {
            // The old records are deleted before saving, which leaves one result per bill and
            // scheme.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ERROR_DATA), oldIds);
        }
        SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
    }

    /**
     * 在 view 上打开实时进度页，传入任务参数、来源与任务 id，并标记该视图已展示进度。
     */
    public static void showRealProgressTask(IFormView view, FormShowParameter sp, Map<String, Object> params,
                                            String source, String taskId) {
        sp.setFormId(REAL_PROGRESS_FORM);
        // The progress page opens as a modal dialog.
        sp.getOpenStyle().setShowType(ShowType.Modal);
        sp.setCustomParam("params", params);
        sp.setCustomParam("source", source);
        sp.setCustomParam("taskId", taskId);
        view.showForm(sp);
        // The task id is written to the calling view's page cache after showForm.
        view.getPageCache().put("alreadyShowTask", taskId);
    }
}
