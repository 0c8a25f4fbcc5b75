// Stand-in for the host platform's event before a list builds its data provider: a plugin may supply one.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    /** Stand-in member: the provider a plugin set, or null. */
    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }
}
