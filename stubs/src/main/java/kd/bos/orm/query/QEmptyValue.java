// Stand-in for the host platform's marker of an empty filter value.
package kd.bos.orm.query;

public class QEmptyValue {
}
