// Stand-in for the attendance base service's common bill plug-in checks.
package kd.wtc.wtbs.formplugin.web;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class WTCBaseBillCommon {

    private WTCBaseBillCommon() {
    }

    /** Operations on rows and saving need an attendance file on the bill; without one the operation is refused. */
    public static boolean verifyAttFileExist(BeforeDoOperationEventArgs args, IFormView view) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        boolean needsFile = Arrays.asList("opaddnewpage", "editrow", "save", "submit", "submit-audit", "submiteffect")
            .contains(operateKey);
        if (needsFile && view.getModel().getDataEntity().getLong("attfile.id") == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择考勤档案。", "WTCBaseBillCommon_0", "wtc-wtbs-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }
}
