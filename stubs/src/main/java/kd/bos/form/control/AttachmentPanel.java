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

    /** Takes the attachment off the panel; a list got from the panel before keeps it, so a loop over that list goes on. */
    public void remove(Map<String, Object> attachment) {
        List<Map<String, Object>> rest = new ArrayList<>(getAttachmentData());
        rest.remove(attachment);
        state().put("attachments", rest);
    }
}
