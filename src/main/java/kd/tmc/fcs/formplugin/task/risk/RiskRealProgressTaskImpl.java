/*
 * Runs the risk screening proposal over bill ids taken from the job parameters, then reports a
 * completion status to the task framework; the status is sent even when the proposal call fails,
 * because failures are only logged.
 */
package kd.tmc.fcs.formplugin.task.risk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * @Description 执行风险筛查模型的任务
 */
public class RiskRealProgressTaskImpl extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RiskRealProgressTaskImpl.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The feedback map echoes the incoming datatype.
        Map<String, Object> map = new HashMap<>(16);
        map.put("datatype", params.get("datatype"));
        String billIdStr = (String)params.get("billIdStr");
        // billIdStr holds the ids as a JSON list.
        List<Long> billIds = SerializationUtils.fromJsonString(billIdStr, List.class);
        String riskScreeningId = (String)params.get("datatypeid");
        // datatypeid must be a numeric string; a parse failure here is thrown before the try
        // block, so no feedback is sent.
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(riskScreeningId), "fcs_riskscreening");
        try{
            RiskServiceHelper.invokeProposal(billIds, proposal, true);
        }catch (Exception e){
            logger.error("执行风险筛查模型异常", e);
        }finally {
            map.put("status", "1");
            this.feedbackCustomdata(map);
        }
    }
}
