// Stand-in for the host platform's enabled language: id, number (e.g. "zh_CN") and name.
package kd.bos.inte.api;

public class EnabledLang {
    private final String id;
    private final String number;
    private final String name;

    /** Stand-in constructor. */
    public EnabledLang(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
