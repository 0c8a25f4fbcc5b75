// Stand-in for the HR base app's column of an exported sheet: the row key and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String key;
    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
