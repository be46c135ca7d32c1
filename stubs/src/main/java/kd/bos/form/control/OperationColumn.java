// Stand-in for the form platform's operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
