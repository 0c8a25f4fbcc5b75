// Stand-in for the host platform's flex panel metadata.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {
}
