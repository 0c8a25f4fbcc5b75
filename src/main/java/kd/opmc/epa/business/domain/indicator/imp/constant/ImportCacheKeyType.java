package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 引入任务缓存键的类别
 */
public interface ImportCacheKeyType {

    /**
     * 引入
     */
    String IMPORT = "import";
}
