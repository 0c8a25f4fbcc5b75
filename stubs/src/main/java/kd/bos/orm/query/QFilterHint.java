// Stand-in for the host platform's extra hint carried by a filter.
package kd.bos.orm.query;

public interface QFilterHint {
}
