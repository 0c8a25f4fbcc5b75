/*
 * Carries an area's custom name for evaluation entry. The name can be set through the setter.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

/**
 * 评估时区域的录入信息：区域名称
 */
public class EvalFieldEnterBo {

    private String areacustname;

    public void setAreacustname(String areacustname) {
        this.areacustname = areacustname;
    }
}
