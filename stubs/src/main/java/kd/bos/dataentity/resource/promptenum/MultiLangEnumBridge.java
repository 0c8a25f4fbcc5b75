// Stand-in for the host platform's multi-language text given by a resource key: the text given is the text shown.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
