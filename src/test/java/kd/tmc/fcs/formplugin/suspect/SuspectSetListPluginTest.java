/* Tests of the suspect-trade setting list's SQL export (SuspectSetListPlugin, operation gensql). */
package kd.tmc.fcs.formplugin.suspect;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * setUp saves three submit-operation rules: two on demo_paybill and one on demo_recbill. gensql()
 * opens the setting list, selects the given rows, runs gensql and collects each downloaded file by
 * name as UTF-8 text. The tests check the INSERT statements produced for each selected setting,
 * the XML file that carries match records, and a rule file that holds only the rules of the
 * selected settings' destination bills.
 */
class SuspectSetListPluginTest {

    private static final String SQL = "kd_X.X.X_fcs_suspectset.sql";
    private static final String META = "kd_X.X.X_fcs_meta_opbizrule.sql";

    @BeforeEach
    void setUp() {
        Host.reset();
        rule("demo_paybill", "SuspectRepeatCtrl");
        rule("demo_paybill", "SuspectRepeatGen");
        rule("demo_recbill", "SuspectRepeatCtrl");
    }

    @Test
    void exportsTheSelectedSettingAsSql() {
        // The name carries a single quote to exercise SQL quoting. The match record carries < and
        // > to exercise XML escaping.
        DynamicObject a = setting("S1", "demo_paybill", "[{\"checkname\":\"<金额>\"}]");
        setting("S2", "demo_recbill", null);
        Map<String, String> files = gensql(a.getPkValue());
        long id = (Long) a.getPkValue();
        long entryId = (Long) a.getDynamicObjectCollection("matchentity").get(0).getPkValue();
        String sql = files.get(SQL);
        assertTrue(sql.startsWith("/*  creator：管理员\r\n"), sql);
        // The main-table row holds status A, enable '1' and FOPENMQ '0'. Unset fields are NULL,
        // and the quote in the name is doubled.
        assertTrue(sql.contains("INSERT INTO T_FCS_SUSPECTSET (FID,FNUMBER,FNAME,FSTATUS,FENABLE,FMASTERID,FDESTENTITYID,"
                + "FCHECKSIGNFIELD,FMESSAGEFIELD,FCHECKOP,FLANDINGOP,FCHECKENTITYID,FCTRLTYPE,FFAILMESSAGE,FCHECKOPNAME,"
                + "FLANDINGOPNAME,FCREATORID,FCREATETIME,FOPENMQ) VALUES (" + id + ",'S1','可疑''S1','A','1',NULL,"
                + "'demo_paybill',NULL,NULL,',save,',NULL,'demo_paybill','warning',NULL,'保存',NULL,NULL,NULL,'0');"), sql);
        // A second row, keyed by the setting id twice with locale zh_CN, repeats the name and the
        // operation names.
        assertTrue(sql.contains("FLANDINGOPNAME) VALUES (" + id + "," + id + ",NULL,'zh_CN','可疑''S1',NULL,'保存',NULL);"), sql);
        // The entry row holds the setting id, the entry id, sequence 1 and the scheme description.
        // The match record is not written here.
        assertTrue(sql.contains("FCHECKFILTERRECORD_TAG) VALUES (" + id + "," + entryId + ",1,'金额 等于 金额',"
                + "NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL);"), sql);
        assertFalse(sql.contains("S2"), sql);
        // The match record goes as a LongText element keyed by entry id, with quotes and angle
        // brackets written as XML entities.
        assertTrue(files.get("kd_X.X.X_t_fcs_suspectset_m.xml").contains("<LongText table=\"T_FCS_SUSPECTSET_M\" "
                + "keycolumn=\"FENTRYID\" key=\"" + entryId + "\" column=\"FMATCHRECORD_TAG\">"
                + "[{&quot;checkname&quot;:&quot;&lt;金额&gt;&quot;}]</LongText>"));
        String meta = files.get(META);
        // Both demo_paybill rules are exported, while the demo_recbill rule belongs to an
        // unselected setting and is left out.
        assertTrue(meta.contains("'demo_paybill','submit','SuspectRepeatCtrl','1');")
                && meta.contains("'demo_paybill','submit','SuspectRepeatGen','1');") && !meta.contains("demo_recbill"), meta);
    }

    @Test
    void exportCoversExactlyTheSelectedRows() {
        DynamicObject a = setting("S1", "demo_paybill", null);
        DynamicObject b = setting("S2", "demo_recbill", null);
        DynamicObject c = setting("S3", "demo_paybill", null);
        Map<String, String> files = gensql(a.getPkValue(), c.getPkValue());
        // No selected setting has a match record, so the XML file is not offered at all.
        assertEquals(Set.of(SQL, META), files.keySet());
        String sql = files.get(SQL);
        // Each setting yields three INSERTs (main, localized, entry), so two settings give six.
        // Splitting on the marker gives one more piece than the number of matches.
        assertEquals(6, sql.split("INSERT INTO").length - 1, sql);
        assertTrue(sql.contains("'S1'") && sql.contains("'S3'") && !sql.contains("'S2'"), sql);
        // Both selected settings target demo_paybill, yet its two rules appear only once.
        assertEquals(2, files.get(META).split("INSERT INTO").length - 1);
        assertTrue(files.get(META).contains("SuspectRepeatGen"));

        assertEquals(3, gensql(b.getPkValue()).get(SQL).split("INSERT INTO").length - 1);
        // With nothing selected, the operation fails and nothing is downloaded.
        assertTrue(gensql().isEmpty());
    }

    /** Runs gensql on the list with the given rows selected; the files offered, by name. */
    private static Map<String, String> gensql(Object... pks) {
        HostView list = Host.openList("fcs_suspectset", new HashMap<>());
        Host.selectListRows(list, pks);
        // Success is expected exactly when at least one row is selected.
        assertEquals(pks.length > 0, Host.operate(list, "gensql").isSuccess());
        Map<String, String> files = new HashMap<>();
        Host.downloads(list).forEach((name, bytes) -> files.put(name, new String(bytes, StandardCharsets.UTF_8)));
        return files;
    }

    private static DynamicObject setting(String number, String dest, String matchRecord) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_suspectset"));
        o.set("number", number);
        o.set("name", "可疑'" + number);
        o.set("destentity", dest);
        o.set("checkentity", "demo_paybill");
        o.set("checkop", ",save,");
        o.set("checkopname", "保存");
        DynamicObject row = o.getDynamicObjectCollection("matchentity").addNew();
        row.set("matchscheme", "金额 等于 金额");
        row.set("matchrecord_tag", matchRecord);
        return Store.save(o)[0];
    }

    private static void rule(String entity, String ruleName) {
        // Every rule sits on the submit operation of the given bill.
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_opbizrule"));
        o.set("entitynumber", entity);
        o.set("opkey", "submit");
        o.set("rulename", ruleName);
        Store.save(o);
    }
}
