/*
 * Intercepts the gensql list operation to export the selected suspect settings as preset-data SQL
 * scripts. It loads the selected records to collect their target entity numbers. On the tmc
 * database route it builds INSERT scripts for the main, multilingual and match-entry tables into
 * one buffer, and it builds operation-rule scripts for those entities on the metadata route into
 * another. Each buffer starts with a comment header naming the current user and the database the
 * script belongs to. Both buffers go to GenSqlHelper as UTF-8 downloads, and the metadata file is
 * exported only when some entity was collected.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.helper.GenSqlHelper;

public class SuspectSetListPlugin extends AbstractListPlugin {

    private static final String OP_GENSQL = "gensql";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(OP_GENSQL.equals(operateKey) ){
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no row selected, the operation is cancelled and nothing is exported.
            if( selectedRows.isEmpty()){
                args.setCancel(true);
                return;
            }
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            // The keys are parsed to Long to build the FID IN list, while the raw key values are
            // used for the cache load.
            List<Long> ids = Arrays.stream(pkids).map(s -> Long.parseLong(s.toString()))
                    .collect(Collectors.toList());
            Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache(pkids, "fcs_suspectset");
            // A set, so each target entity is exported once even when several settings share it.
            Set<String> entitySet = new HashSet<>(16);
            for (DynamicObject suspectSet : suspectSets.values()) {
                DynamicObject destentity = suspectSet.getDynamicObject("destentity");
                entitySet.add(destentity.getString("number"));
            }

            StringBuilder tmc  = new StringBuilder();
            tmc.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            tmc.append(ResManager.loadKDString("请注意数据库属于资金库：dbkey=\"tmc\"示例：","PayAccessBlackListPlugin_0","tmc-fcs-formplugin",new Object[0]));
            tmc.append("<SqlScript dbkey=\"tmc\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_suspectset.sql</SqlScript> \r\n");
            tmc.append("********************************************************************* \r\n");
            tmc.append("*/ \r\n");

            StringBuilder meta  = new StringBuilder();
            meta.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            meta.append(ResManager.loadKDString("请注意数据库属于系统平台：dbkey=\"sys.meta\"示例：","PayAccessBlackListPlugin_1","tmc-fcs-formplugin",new Object[0]));
            meta.append("<SqlScript dbkey=\"sys.meta\" Separator=\";\" Type=\"KSQL\">preinsdata/kd_X.X.X_fcs_meta_opbizrule.sql</SqlScript>\r\n");
            meta.append("********************************************************************* \r\n");
            meta.append("*/ \r\n");

            PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();

            String tmcSelect = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FMASTERID,FDESTENTITYID,FCHECKSIGNFIELD,FMESSAGEFIELD,FCHECKOP," +
                    "FLANDINGOP,FCHECKENTITYID,FCTRLTYPE,FFAILMESSAGE,FCHECKOPNAME,FLANDINGOPNAME,FCREATORID,FCREATETIME,FOPENMQ";
            // The same FID list filters all three tables, so translations and match rows are
            // exported together with their headers.
            String tmcWhere = "FID IN ("+TmcBusinessBaseHelper.idListToString(ids)+")";
            Map<String, Object> tmcMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_SUSPECTSET", tmcSelect, tmcWhere, null, null);
            // Only the "sql" entry of each result map is written; a blank line separates the table
            // scripts.
            tmc.append(tmcMap.get("sql"));
            tmc.append("\r\n\r\n");


            String tmcLSelect = "FPKID,FID,FCOMMENT,FLOCALEID,FNAME,FFAILMESSAGE,FCHECKOPNAME,FLANDINGOPNAME";
            String tmcLWhere = "FID IN ("+TmcBusinessBaseHelper.idListToString(ids)+")";
            Map<String, Object> tmcLMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_SUSPECTSET_L", tmcLSelect, tmcLWhere, null, null);
            tmc.append(tmcLMap.get("sql"));
            tmc.append("\r\n\r\n");

            String tmcMatchSelect = "FID,FENTRYID,FSEQ,FMATCHSCHEME,FDESTFILTER,FCHECKFILTER," +
                    "FMATCHRECORD,FMATCHRECORD_TAG,FDESTFILTERRECORD,FDESTFILTERRECORD_TAG," +
                    "FCHECKFILTERRECORD,FCHECKFILTERRECORD_TAG";
            String tmcMatchWhere = "FID IN ("+TmcBusinessBaseHelper.idListToString(ids)+")";
            Map<String, Object> tmcMatchMap = builder.genInsertSQLScript(DBRouteConst.TMC, "T_FCS_SUSPECTSET_M", tmcMatchSelect, tmcMatchWhere, null, null);
            tmc.append(tmcMatchMap.get("sql"));
            tmc.append("\r\n\r\n");


            // The match-entry result map is passed to exportLongTextXml as well as having its SQL
            // text appended above.
            GenSqlHelper.exportLongTextXml(getView(),tmcMatchMap);

            // Both rule names go into the same meta buffer, with the shared builder and the
            // collected entity set.
            GenSqlHelper.exportMetaSql(builder,meta,"SuspectRepeatCtrl",entitySet);
            GenSqlHelper.exportMetaSql(builder,meta,"SuspectRepeatGen",entitySet);

            GenSqlHelper.exportSql(getView(),tmc.toString().getBytes(StandardCharsets.UTF_8),"kd_X.X.X_fcs_suspectset.sql");
            // Without any entity the meta buffer holds only its header, so that file is not
            // exported.
            if(entitySet.size()>0){
                GenSqlHelper.exportSql(getView(),meta.toString().getBytes(StandardCharsets.UTF_8),"kd_X.X.X_fcs_meta_opbizrule.sql");
            }

        }
    }
}
