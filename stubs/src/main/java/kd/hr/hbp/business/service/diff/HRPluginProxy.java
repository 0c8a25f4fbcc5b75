// Stand-in for the HR base app's extension-point proxy: no extension is registered in a run, so the default implementation is called.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPoint, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
    }

    /** Calls the registered extensions instead of the default one if there are any; here the default one. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        return results;
    }
}
