// Stand-in for the host platform's client channel: records, in order, what a user would see.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

public class ActionLog {
    private static final List<String> LINES = new ArrayList<>();

    public static void add(String formId, String text) {
        LINES.add(formId + ": " + text);
    }

    public static List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static void reset() {
        LINES.clear();
    }
}
