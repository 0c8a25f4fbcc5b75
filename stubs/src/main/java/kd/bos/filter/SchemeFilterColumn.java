// Stand-in for the host platform's scheme filter column of a list's filter panel.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
