// Stand-in for the host platform's store of users' grid layouts: a run reads none, so saving and deleting change nothing seen.
package kd.bos.userconfig;

import java.util.List;

public class GridConfigDAO {
    public void deleteGridConfig(String formId, String gridKey) {
    }

    /** The user's layout rows of the grid (kd.bos.entity.operate.GridConfigurationRow); nothing reads them in a run. */
    public void saveGridConfig(String formId, String entryKey, List<?> rows) {
    }
}
