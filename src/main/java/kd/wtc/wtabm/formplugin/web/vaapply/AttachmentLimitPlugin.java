/*
 * Declares a form plugin typed as an upload and attachment-mark listener; both overrides have
 * empty bodies, so it hooks into no control and does nothing after an upload.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 此功能已弃用
 */
@Deprecated
public class AttachmentLimitPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterUpload(UploadEvent args) {
    }
}
