// Stand-in for the host platform's advanced container (collapsible panel with a title).
package kd.bos.form.container;

import kd.bos.entity.Tips;

public class AdvContainer extends Container {
    public void addTips(Tips tips) {
        log("addTips", tips);
    }
}
