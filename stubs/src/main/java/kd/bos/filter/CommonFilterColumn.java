// Stand-in for the host platform's common filter column of a list's filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
}
