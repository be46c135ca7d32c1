// Stand-in for the form platform's button: clicking it runs its operation, from the metadata.
package kd.bos.form.control;

public class Button extends Control {

    public String getOperationKey() {
        return config().getString("op");
    }
}
