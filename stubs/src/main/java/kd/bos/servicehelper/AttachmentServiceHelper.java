// Stand-in for the form platform's attachment service: the bos_attachment records of a bill, as panel data.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("fbilltype", "=", formId).and(new QFilter("finterid", "=", String.valueOf(pkId)));
        for (DynamicObject record : DataStore.load("bos_attachment", filter)) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", record.getPkValue());
            attachment.put("name", record.getString("fattachmentname"));
            attachment.put("url", record.getString("ffileid"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
