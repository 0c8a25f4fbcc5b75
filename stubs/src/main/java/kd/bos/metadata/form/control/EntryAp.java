// Stand-in for the host platform's entry grid metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {
}
