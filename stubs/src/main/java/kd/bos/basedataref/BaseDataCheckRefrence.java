// Stand-in for the host platform's reference check: finds rows of other entities in the run's store that refer to a row.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MemoryStore;

public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** Every entity and property whose stored rows (or entry rows) refer to the row of the type with the id. */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object id) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : MemoryStore.get().entities()) {
            for (DynamicObject row : MemoryStore.get().all(entity)) {
                collect(entity, row, type.getName(), String.valueOf(id), refs);
            }
        }
        return refs;
    }

    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object id) {
        List<BaseDataRefenceKey> refs = getAllRefs(type, id);
        return new BaseDataCheckRefrenceResult(refs.isEmpty() ? null : refs.get(0));
    }

    private static void collect(String entity, DynamicObject row, String refType, String id, List<BaseDataRefenceKey> refs) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v instanceof DynamicObject ref && ref.getDataEntityType().getName().equals(refType)
                    && id.equals(String.valueOf(ref.getPkValue()))
                    && refs.stream().noneMatch(k -> k.getRefEntityKey().equals(entity) && k.getRefPropKey().equals(p.getName()))) {
                refs.add(new BaseDataRefenceKey(entity, p.getName()));
            } else if (v instanceof DynamicObjectCollection rows) {
                rows.forEach(r -> collect(entity, r, refType, id, refs));
            }
        }
    }
}
