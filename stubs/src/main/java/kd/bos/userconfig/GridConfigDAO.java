// Stand-in for the host platform's store of users' grid layouts: there are none in a run, so deleting removes nothing.
package kd.bos.userconfig;

public class GridConfigDAO {
    public void deleteGridConfig(String formId, String gridKey) {
    }
}
