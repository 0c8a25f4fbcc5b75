// Stand-in for the host platform's system parameters: a run sets no public parameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadPublicParametersFromCache() {
        return new HashMap<>();
    }
}
