// Stand-in for the host platform's decimal field metadata.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.form.field.DecimalEdit;

/**
 * Each setter records its property in props; defValue starts at zero, so getDefValue gives zero
 * until it is set.
 */
public class DecimalField extends Field<DecimalEdit> {
    private BigDecimal defValue = BigDecimal.ZERO;

    public void setPrecision(int precision) {
        props.put("precision", precision);
    }

    public void setScale(int scale) {
        props.put("scale", scale);
    }

    public void setZeroShow(boolean zeroShow) {
        props.put("zeroShow", zeroShow);
    }

    public void setEnableNull(boolean enableNull) {
        props.put("enableNull", enableNull);
    }

    public void setDataScope(String dataScope) {
        props.put("dataScope", dataScope);
    }

    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
        props.put("defValue", defValue);
    }
}
