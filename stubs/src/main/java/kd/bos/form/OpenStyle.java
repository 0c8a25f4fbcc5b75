// Stand-in for the host platform's open style of a form (how and where it is shown).
package kd.bos.form;

import java.util.Map;

/**
 * Holds how a form opens; only the show type, default MainNewTabPage, reads back.
 */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private Map<String, ?> custParam;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setCustParam(Map<String, ?> custParam) {
        this.custParam = custParam;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }
}
