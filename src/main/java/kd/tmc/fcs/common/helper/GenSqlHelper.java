/*
 * Offers the preset-data scripts of the fcs settings for download: plain script files, the
 * operation-business-rule scripts (sys.meta route) for given bills, and the long texts a script
 * builder left out of its INSERT statements, as an XML file.
 */
package kd.tmc.fcs.common.helper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.cache.TempFileCache;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

public final class GenSqlHelper {

    /**
     * Columns read from T_META_OPBIZRULE into the generated INSERT statements.
     */
    private static final String OPBIZRULE_SELECT = "FID,FENTITYNUMBER,FOPKEY,FRULENAME,FENABLE";

    private GenSqlHelper() {
    }

    /** 将内容以 fileName 提供下载。 */
    public static void exportSql(IFormView view, byte[] content, String fileName) {
        // The content goes into the temp file cache under fileName, and the view downloads the
        // cached file.
        view.download(TempFileCache.saveByteArray(fileName, content));
    }

    /** 追加单据 entityNumbers 上业务规则 ruleName 的预置脚本（系统库 T_META_OPBIZRULE）；无单据时不追加。 */
    public static void exportMetaSql(PreInsDataScriptBuilder builder, StringBuilder out, String ruleName,
                                     Set<String> entityNumbers) {
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return;
        }
        // The TreeSet drops duplicates and sorts the numbers, so the same set always gives the
        // same script. For example, {"b","a"} with rule r gives params [r, a, b].
        Set<String> numbers = new TreeSet<>(entityNumbers);
        Object[] params = new Object[numbers.size() + 1];
        params[0] = ruleName;
        System.arraycopy(numbers.toArray(), 0, params, 1, numbers.size());
        // There is one placeholder per number, after the rule name. Two numbers give "FRULENAME =
        // ? AND FENTITYNUMBER IN (?,?)", which lines up with params[0] = ruleName and params[1..2]
        // = the numbers.
        String where = "FRULENAME = ? AND FENTITYNUMBER IN (" + String.join(",", Collections.nCopies(numbers.size(), "?")) + ")";
        Map<String, Object> result = builder.genInsertSQLScript(DBRoute.of("sys.meta"), "T_META_OPBIZRULE",
                OPBIZRULE_SELECT, where, params, "FENTITYNUMBER,FOPKEY");
        // Only the "sql" entry of the builder result is kept. A blank line separates the scripts
        // of successive calls that share the same out.
        out.append(result.get("sql")).append("\r\n\r\n");
    }

    /** 将脚本结果中未写入 INSERT 的长文本导出为 XML 文件（kd_X.X.X_表名.xml）；没有长文本时不导出。 */
    @SuppressWarnings("unchecked")
    public static void exportLongTextXml(IFormView view, Map<String, Object> genResult) {
        // Each long text is a map with table, keycolumn, key, column and text.
        List<Map<String, Object>> texts = (List<Map<String, Object>>) genResult.get("longtext");
        if (texts == null || texts.isEmpty()) {
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<LongTexts>\r\n");
        for (Map<String, Object> t : texts) {
            // Only the text body goes through escape. The attribute values are written as they
            // come.
            xml.append("  <LongText table=\"").append(t.get("table")).append("\" keycolumn=\"").append(t.get("keycolumn"))
                    .append("\" key=\"").append(t.get("key")).append("\" column=\"").append(t.get("column")).append("\">")
                    .append(escape(String.valueOf(t.get("text")))).append("</LongText>\r\n");
        }
        xml.append("</LongTexts>\r\n");
        // The file is named after the first long text's table, in lower case. For example,
        // T_META_OPBIZRULE gives kd_X.X.X_t_meta_opbizrule.xml.
        String table = String.valueOf(texts.get(0).get("table")).toLowerCase();
        exportSql(view, xml.toString().getBytes(StandardCharsets.UTF_8), "kd_X.X.X_" + table + ".xml");
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
