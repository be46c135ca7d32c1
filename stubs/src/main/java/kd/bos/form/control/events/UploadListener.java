// Stand-in for the form platform's upload listener.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent event) {
    }
}
