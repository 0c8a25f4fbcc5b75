// Stand-in for the host platform's list view: shows the store rows of its entity that pass the plugins' filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRegistry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter, FormRegistry.FormDef def, IFormView parent) {
        super(parameter, def, parent);
    }

    @Override
    protected void afterOpen() {
        refresh();
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter lp ? lp.getBillFormId() : null;
        return billFormId != null ? billFormId : def.entity;
    }

    /** Stand-in member: the rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Loads the rows of the entity that pass the show parameter's filters and the plugins' setFilter filters. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        if (parameter instanceof ListShowParameter lp) {
            filters.add(lp.getListFilterParameter().getFilter());
            filters.addAll(lp.getListFilterParameter().getQFilters());
        }
        rows.clear();
        for (DynamicObject row : MemoryStore.get().all(def.entity)) {
            if (filters.stream().allMatch(f -> f == null || f.test(row))) {
                rows.add(row);
            }
        }
        log("list " + def.entity + " rows " + rows.stream().map(DynamicObject::getPkValue).toList());
    }

    /** A user selects rows of the list by primary key. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject data = MemoryStore.get().find(def.entity, pk);
            if (data != null) {
                row.setName(data.getString("name"));
                row.setNumber(data.getString("number"));
            }
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return selected;
    }

    /** Runs a list operation: delete removes the selected rows from the store, then the list reloads. */
    @Override
    protected void runOperation(String operateKey, OperationResult result) {
        if ("delete".equals(operateKey)) {
            for (ListSelectedRow row : selected) {
                MemoryStore.get().delete(def.entity, row.getPrimaryKeyValue());
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
            selected.clear();
            refresh();
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }

    /** A user clicks a hyperlink in a list row: the list plugins get billListHyperLinkClick. */
    @Override
    public void hyperLink(String fieldKey, int row) {
        if (row >= 0 && row < rows.size()) {
            select(List.of(rows.get(row).getPkValue()));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this,
                new BillListHyperLinkClickEvent(this, fieldKey, row, getCurrentSelectedRowInfo()));
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractListPlugin lp) {
                lp.billListHyperLinkClick(args);
            }
        }
    }
}
