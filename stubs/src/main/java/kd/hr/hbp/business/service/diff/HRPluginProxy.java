// Stand-in for the HR base app's extension-point proxy: the extensions a run registered for the point are called,
// else the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();

    private final T defaultImpl;
    private final String extPoint;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPoint, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
        this.extPoint = extPoint;
    }

    /** Stand-in member: a run's extension of the point (what a customer's extension plugin would be). */
    public static synchronized void register(String extPoint, Object impl) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(impl);
    }

    /** Stand-in member: no extension registered. */
    public static synchronized void reset() {
        EXTENSIONS.clear();
    }

    /** Calls the default implementation, then each registered extension; their results in that order. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callAfter(Function<T, R> call) {
        List<Object> impls;
        synchronized (HRPluginProxy.class) {
            impls = new ArrayList<>(EXTENSIONS.getOrDefault(extPoint, List.of()));
        }
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        impls.forEach(impl -> results.add(call.apply((T) impl)));
        return results;
    }

    /** Calls the registered extensions instead of the default one if there are any, else the default one. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<Object> impls;
        synchronized (HRPluginProxy.class) {
            impls = new ArrayList<>(EXTENSIONS.getOrDefault(extPoint, List.of()));
        }
        List<R> results = new ArrayList<>();
        if (impls.isEmpty()) {
            results.add(call.apply(defaultImpl));
        } else {
            impls.forEach(impl -> results.add(call.apply((T) impl)));
        }
        return results;
    }
}
