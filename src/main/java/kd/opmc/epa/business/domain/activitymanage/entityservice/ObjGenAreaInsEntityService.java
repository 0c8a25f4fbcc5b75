/*
 * Singleton placeholder for the general indicator-area instance entity; its only member is
 * getInstance, and it offers no data operations.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

/**
 * 评估对象常规指标区实例实体服务
 */
public class ObjGenAreaInsEntityService {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to obtain it.
     */
    private static final ObjGenAreaInsEntityService INSTANCE = new ObjGenAreaInsEntityService();

    private ObjGenAreaInsEntityService() {
    }

    public static ObjGenAreaInsEntityService getInstance() {
        return INSTANCE;
    }
}
