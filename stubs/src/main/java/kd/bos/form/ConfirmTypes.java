// Stand-in for the form platform's confirm kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
