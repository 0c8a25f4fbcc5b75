// Stand-in for the host platform's languages: the one language of a run.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
