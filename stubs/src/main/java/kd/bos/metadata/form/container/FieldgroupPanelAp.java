// Stand-in for the host platform's field group panel metadata.
package kd.bos.metadata.form.container;

public class FieldgroupPanelAp extends FlexPanelAp {
}
