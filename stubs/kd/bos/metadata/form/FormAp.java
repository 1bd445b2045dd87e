// Stand-in for the form control (the root) of form metadata.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<Object> {
}
