// Stand-in for the host platform's filter comparison operators.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String is_null = "is null";
}
