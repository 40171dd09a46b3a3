/*
 * 风险筛查引擎（RiskServiceHelper.invokeProposal）的规则：启用与停用的规则、命中与未命中、
 * 每类至多 5 行、重跑替换旧结果、各种类型的单据 id。fixture 方法也供任务测试使用。
 */
package kd.tmc.fcs.formplugin.faketrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * Saves bills and screening schemes through the service helpers and runs
 * RiskServiceHelper.invokeProposal on them. bill, scheme and rule are public so that other tests
 * can build the same fixtures.
 */
public class RiskScreeningTest {

    /** 保存一张付款单 */
    public static long bill(String amount, String payee) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("demo_paybill");
        // billno is derived from payee, so two bills with the same payee share a bill number.
        b.set("billno", "PB-" + payee);
        b.set("amount", new BigDecimal(amount));
        b.set("payee", payee);
        // Reads id after saving, which relies on the save filling the primary key into b.
        return save(b).getLong("id");
    }

    /** 方案：每组 {类型名, 规则...}，规则为 {启用, 描述, 字段, 运算符, 值} */
    public static DynamicObject scheme(Object[]... types) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("fcs_riskscreening");
        // Number, name and billentity are fixed, so each scheme targets demo_paybill, and every
        // call saves another scheme record.
        s.set("number", "RS01");
        s.set("name", "付款筛查");
        s.set("billentity", "demo_paybill");
        for (Object[] t : types) {
            DynamicObject type = s.getDynamicObjectCollection("entry").addNew();
            type.set("typename", t[0]);
            for (int i = 1; i < t.length; i++) {
                Object[] r = (Object[]) t[i];
                FilterCondition c = new FilterCondition();
                // Each rule holds a single filter row, so it tests one field against one value.
                // The condition is stored as JSON in condition_tag.
                c.getFilterRow().add(new SimpleFilterRow((String) r[2], (String) r[3], (String) r[4]));
                DynamicObject rule = type.getDynamicObjectCollection("subentry").addNew();
                rule.set("subenable", r[0]);
                rule.set("failuredesc", r[1]);
                rule.set("condition_tag", SerializationUtils.toJsonString(c));
            }
        }
        return save(s);
    }

    /**
     * Packs the five parts in the index order that scheme reads them back.
     */
    public static Object[] rule(boolean on, String desc, String field, String op, String value) {
        return new Object[]{on, desc, field, op, value};
    }

    /**
     * Returns the same object, so callers can read its id after the save.
     */
    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void enabledRulesHitAndMissDisabledRulesNot() {
        long big = bill("50000", "A公司");
        long small = bill("100", "B公司");
        DynamicObject s = scheme(new Object[]{"金额异常", rule(true, "大额付款", "amount", ">", "10000"),
                        rule(false, "停用规则", "amount", ">", "0")},
                new Object[]{"收款方异常", rule(true, "敏感收款方", "payee", "=", "A公司")},
                new Object[]{"停用类型", rule(false, "停用", "payee", "like", "%")});
        // Passing false leaves the results unsaved, which the empty fcs_errordata check below
        // confirms. The map is keyed by bill id.
        Map<Long, DynamicObject> res = RiskServiceHelper.invokeProposal(List.of(big, small), s, false);

        DynamicObject hit = res.get(big);
        assertEquals(RiskResultEnum.RISK_TRADE.getValue(), hit.getString("result"));
        // Only types with a hit appear: the third type holds a single disabled rule, so it is
        // missing.
        assertEquals(2, hit.getDynamicObjectCollection("entry").size());
        DynamicObject type = hit.getDynamicObjectCollection("entry").get(0);
        assertEquals("金额异常", type.getString("typename"));
        // The disabled rule under the same type adds no sub row, even though amount > 0 would
        // match.
        assertEquals(1, type.getDynamicObjectCollection("subentry").size());
        DynamicObject sub = type.getDynamicObjectCollection("subentry").get(0);
        assertEquals("大额付款", sub.getString("errordesc"));
        // The detail joins field, operator and value, then the bill's actual value in full-width
        // parentheses.
        assertEquals("amount > 10000（50000）", sub.getString("errordescdetail"));
        assertEquals("收款方异常", hit.getDynamicObjectCollection("entry").get(1).getString("typename"));

        // The small bill matches nothing, so it is NORMAL_TRADE with no entry rows.
        assertEquals(RiskResultEnum.NORMAL_TRADE.getValue(), res.get(small).getString("result"));
        assertTrue(res.get(small).getDynamicObjectCollection("entry").isEmpty());
        assertTrue(Store.all("fcs_errordata").isEmpty());
    }

    @Test
    void fiveSubRowsAtMostAndIdsOfAnyNumberType() {
        long id = bill("50000", "A公司");
        // Eight slots hold the type name plus seven rules, amount >= 1 through >= 7, and 50000
        // passes all of them.
        Object[] type = new Object[8];
        type[0] = "金额异常";
        for (int i = 1; i < 8; i++) {
            type[i] = rule(true, "规则" + i, "amount", ">=", String.valueOf(i));
        }
        DynamicObject s = scheme(type);
        // Parsing yields the same id once as a string and once as a number. The result holds one
        // key, so both forms count as one bill.
        List<Long> raw = SerializationUtils.fromJsonString("[\"" + id + "\"," + id + "]", List.class);
        Map<Long, DynamicObject> res = RiskServiceHelper.invokeProposal(raw, s, false);
        assertEquals(1, res.size());
        // Seven rules hit, but only five sub rows are kept.
        assertEquals(5, res.get(id).getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").size());
        // An id passed as an Integer still gives a result found under its long value.
        List<Long> ints = (List) List.of((int) id);
        assertEquals(1, RiskServiceHelper.invokeProposal(ints, s, false).get(id).getDynamicObjectCollection("entry").size());
    }

    @Test
    void savingReplacesTheBillsEarlierResultForTheScheme() {
        long id = bill("50000", "A公司");
        DynamicObject s = scheme(new Object[]{"金额异常", rule(true, "大额付款", "amount", ">", "10000")});
        DynamicObject other = scheme(new Object[]{"金额异常", rule(true, "大额付款", "amount", ">", "10000")});
        // The bill is screened once with another scheme, then twice with s, each time saving.
        RiskServiceHelper.invokeProposal(List.of(id), other, true);
        RiskServiceHelper.invokeProposal(List.of(id), s, true);
        Map<Long, DynamicObject> again = RiskServiceHelper.invokeProposal(List.of(id), s, true);

        // Only one stored result exists for s, and it is the record returned by the last run, so
        // each rerun replaced the earlier one.
        List<DynamicObject> stored = Store.find("fcs_errordata", new QFilter("riskscreening", "=", s.getPkValue()));
        assertEquals(1, stored.size());
        assertEquals(again.get(id).getPkValue(), stored.get(0).getPkValue());
        assertEquals(id, stored.get(0).getLong("billid"));
        assertEquals(1, stored.get(0).getDynamicObjectCollection("entry").size());
        // Two results in total, one per scheme, so replacement works per bill and scheme.
        assertEquals(2, Store.all("fcs_errordata").size());
    }
}
