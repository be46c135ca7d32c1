// Stand-in for the form platform's mobile show parameter.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    public void setLocate(boolean locate) {
        // the stand-in shows no client
    }

    public void setDebugModel(boolean debugModel) {
        // the stand-in shows no client
    }
}
