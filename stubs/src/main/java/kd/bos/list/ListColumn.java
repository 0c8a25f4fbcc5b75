// Stand-in for the host platform's plain column of a list.
package kd.bos.list;

import kd.bos.entity.Tips;

/**
 * Holds a list field key, the fixed flag of IListColumn and control tips.
 */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private boolean fixed;
    private Tips ctlTips;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
