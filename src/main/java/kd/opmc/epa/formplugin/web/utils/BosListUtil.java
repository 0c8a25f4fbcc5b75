/*
 * Adjusts list-page styling by sending partial control-metadata maps to the client through
 * updateControlMetadata. Two methods style the "flexpanelap1" panel and one sets the "bc" entry on
 * the "bos_list" control. Each call builds its own nested map, so the helpers share no state.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class BosListUtil {

    private BosListUtil() {
    }

    /**
     * 列表添加间隔
     * @param view 列表页面视图
     */
    public static void setGripMargin(IFormView view){
        // The panel update nests a "b" map with four white solid side values of 10, 10, 18 and 20
        // px, and an "m" map with all four sides at 0px, under the "s" key.
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> b = new HashMap<>(16);
        Map<String, Object> s = new HashMap<>(16);
        Map<String, Object> m = new HashMap<>(16);
        b.put("t","10px_solid_#ffffff");
        b.put("b","10px_solid_#ffffff");
        b.put("l","18px_solid_#ffffff");
        b.put("r","20px_solid_#ffffff");
        s.put("b",b);

        m.put("t","0px");
        m.put("b","0px");
        m.put("l","0px");
        m.put("r","0px");
        s.put("m",m);
        map.put("s",s);

        view.updateControlMetadata("flexpanelap1", map);
    }

    /**
     * 修改列表背景颜色
     */
    public static void setListBgColor(IFormView view, String BackColor){
        // The color string is passed through unchanged as the "bc" entry of the "bos_list"
        // control's metadata.
        Map<String, Object> listStyle = new HashMap<>(16);
        listStyle.put("bc",BackColor);
        view.updateControlMetadata("bos_list",listStyle);
    }

    /**
     * 添加间隔
     */
    public static void setGripAndMargin(IFormView view){
        // Sends only the "m" entry under "s" for the panel, with its "l" and "r" sides set to
        // 18px.
        Map<String, Object> gridMap = new HashMap<>(16);

        Map<String, Object> gridStyle = new HashMap<>(16);
        Map<String, Object> bottomMargin = new HashMap<>(16);
        bottomMargin.put("l","18px");
        bottomMargin.put("r","18px");
        gridStyle.put("m",bottomMargin);
        gridMap.put("s",gridStyle);
        view.updateControlMetadata("flexpanelap1",gridMap);
    }
}
