// Stand-in for the performance base services' field type enum: the property type of an area field.
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {
    Text("TextProp"),
    MuliLangText("MuliLangTextProp"),
    TextAreaProp("TextAreaProp"),
    LargeTextProp("LargeTextProp"),
    MuliLangGlTextProp("MuliLangGlTextProp"),
    Combo("ComboProp"),
    Date("DateProp"),
    Decimal("DecimalProp"),
    Integer("IntegerProp"),
    Boolean("BooleanProp"),
    Attachment("AttachmentProp");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static FieldTypeEnum getFieldPropEnum(String value) {
        for (FieldTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
