// Stand-in for the host platform's operation column of an entry grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
