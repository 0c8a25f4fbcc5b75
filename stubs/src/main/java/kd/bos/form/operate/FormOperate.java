// Stand-in for the host platform's operation invoked on a form view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final IFormView view;

    public FormOperate(IFormView view, String operateKey, OperateOption option) {
        this.view = view;
        setOperateKey(operateKey);
        if (option != null) {
            setOption(option);
        }
    }

    public IFormView getView() {
        return view;
    }
}
