// Stand-in for the performance base services' parameters of a cross-scoring node: its roles and the objects' indicators.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import java.util.Map;

public class CrossScoreParamsBo {
    private Long nodeDefId;
    private List<CrossScoreRoleBo> crossScoreRoleBo;
    private Map<Long, Map<Long, Long>> actEvaObjIndMap;

    public Long getNodeDefId() {
        return nodeDefId;
    }

    public void setNodeDefId(Long nodeDefId) {
        this.nodeDefId = nodeDefId;
    }

    public List<CrossScoreRoleBo> getCrossScoreRoleBo() {
        return crossScoreRoleBo;
    }

    public void setCrossScoreRoleBo(List<CrossScoreRoleBo> crossScoreRoleBo) {
        this.crossScoreRoleBo = crossScoreRoleBo;
    }

    public Map<Long, Map<Long, Long>> getActEvaObjIndMap() {
        return actEvaObjIndMap;
    }

    public void setActEvaObjIndMap(Map<Long, Map<Long, Long>> actEvaObjIndMap) {
        this.actEvaObjIndMap = actEvaObjIndMap;
    }
}
