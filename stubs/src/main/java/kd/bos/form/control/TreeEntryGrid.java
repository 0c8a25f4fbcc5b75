// Stand-in for the host platform's tree entry grid (rows shown as a tree).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
