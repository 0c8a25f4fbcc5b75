// Stand-in for the host platform's operation of an entity (the kind a view creates for its operations).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(IFormView view, String operateKey, OperateOption option) {
        super(view, operateKey, option);
    }
}
