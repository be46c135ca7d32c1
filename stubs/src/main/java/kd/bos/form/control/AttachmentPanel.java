// Stand-in for the form platform's attachment panel: its live list of attachments.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        return (List<Map<String, Object>>) state().computeIfAbsent("attachments", k -> new ArrayList<Map<String, Object>>());
    }

    public void bindData(List<Map<String, Object>> attachments) {
        state().put("attachments", attachments == null ? new ArrayList<>() : new ArrayList<>(attachments));
    }

    public void remove(Map<String, Object> attachment) {
        getAttachmentData().remove(attachment);
    }
}
