// Stand-in for the host platform's provider of a list's rows (plugins may supply their own).
package kd.bos.mvc.list;

public class ListDataProvider {
}
