// Stand-in for the host platform's icon control.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Vector extends Control {
    public void addTips(Tips tips) {
        log("addTips", tips);
    }
}
