// Stand-in for the form platform's form operation: an operation run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    private final IFormView view;

    public FormOperate(String operateKey, String operateType, String operateName, IFormView view,
                       OperateOption option) {
        super(operateKey, operateType, operateName, view.getEntityId(), option);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
