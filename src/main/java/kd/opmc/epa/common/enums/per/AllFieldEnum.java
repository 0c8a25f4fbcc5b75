package kd.opmc.epa.common.enums.per;

/**
 * 流程权限设置：合计区字段，含批量调整环节的调整字段（epa_areafield 的 id）
 */
public enum AllFieldEnum {

    // 合计区：绩效等级
    SUM_OLE(FieldEnum.OLE.getValue()),
    // 合计区：调整分
    SUM_ADJUSTSCORE(1023L),
    // 合计区：调整说明
    SUM_ADJUSTSDESC(1024L),
    // 合计区：调整后等级
    SUM_ADJUSTRANK(1025L);

    private final Long value;

    AllFieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
