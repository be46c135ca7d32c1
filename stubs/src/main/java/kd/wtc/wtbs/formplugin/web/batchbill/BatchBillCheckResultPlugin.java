// Stand-in for the attendance base service's check-result form plug-in: a row for each failed row, with its reason.
package kd.wtc.wtbs.formplugin.web.batchbill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchBillCheckResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        List<String> messages = getView().getFormShowParameter().getCustomParam("messages");
        for (String message : messages) {
            getModel().setValue("message", message, getModel().createNewEntryRow("entryentity"));
        }
    }
}
