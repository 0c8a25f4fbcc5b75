// Stand-in for the HR import/export app's log of one imported row: its messages.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog {
    private final List<String> messages = new ArrayList<>();

    public List<String> getMessages() {
        return messages;
    }
}
