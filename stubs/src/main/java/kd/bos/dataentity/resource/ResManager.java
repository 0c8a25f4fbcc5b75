// Stand-in for the host platform's resource manager: the given text is the text shown.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** The text with {0}, {1}.. replaced by the args (a text with %s and args is formatted with them). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.equals(text) && text.matches("(?s).*%(\\d+\\$)?[sd].*")) {
            result = String.format(text, args);
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
