// Stand-in for the host platform's entity metadata cache: one type per entity number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The fields enabled per bill status ("submit", "audit", ...); a run configures none. */
    public static Map<String, List<String>> getEnabledControlsMap(String formId) {
        return new HashMap<>();
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, BasedataEntityType::new);
    }
}
