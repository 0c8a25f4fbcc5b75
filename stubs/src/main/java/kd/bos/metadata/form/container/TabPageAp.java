// Stand-in for the host platform's tab page metadata.
package kd.bos.metadata.form.container;

import kd.bos.form.container.TabPage;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPage> {
}
