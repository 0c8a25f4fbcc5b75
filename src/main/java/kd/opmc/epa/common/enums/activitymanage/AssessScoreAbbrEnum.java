/*
 * Lists the score and grade field abbrevations of the evaluation object, each carrying only its
 * code, which in every constant is the constant name in lowercase.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 评估对象的分数、等级字段缩写：code 为评估对象（epa_actevalobj）上该分数/等级的字段标识，
 * 也是记录分数来源的字段（如 sopsource、cfsopsource）所存的值
 */
public enum AssessScoreAbbrEnum {

    SOP("sop"),
    LOP("lop"),
    FSOP("fsop"),
    FLOP("flop"),
    CFSOP("cfsop"),
    CFLOP("cflop"),
    MPSOP("mpsop"),
    MPLOP("mplop"),
    IES("ies"),
    SOZ("soz"),
    SOI("soi"),
    SOAC("soac"),
    LOAC("loac"),
    MSOAC("msoac"),
    MLOAC("mloac"),
    SATCS("satcs"),
    SATCL("satcl"),
    SOAT("soat"),
    LEVELOAT("leveloat");

    /**
     * No code-to-constant lookup exists here; since each code is the lowercased name, valueOf on
     * the uppercased code finds the constant.
     */
    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
