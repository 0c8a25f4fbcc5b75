// Stand-in for the host platform's attachment field service: attachments are rows of a multi-select field (fbasedataid
// = the attachment, with its "uid") of the stored row.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MemoryStore;

public class AttachmentFieldServiceHelper {
    /**
     * attachment = {"uid": .., "billPkId": ..}: the stored row billPkId of the entity loses, in every attachment field,
     * the rows whose attachment has that uid; the row is saved when one was removed.
     */
    public static void removeAttachments(String formId, String tableName, Map<String, Object> attachment) {
        DynamicObject row = MemoryStore.get().find(formId, attachment.get("billPkId"));
        if (row == null) {
            return;
        }
        String uid = String.valueOf(attachment.get("uid"));
        boolean removed = false;
        for (IDataEntityProperty p : new ArrayList<>(row.getDataEntityType().getProperties())) {
            if (row.get(p.getName()) instanceof DynamicObjectCollection files) {
                removed |= files.removeIf(file -> uid.equals(file.getString("fbasedataid.uid")) || uid.equals(file.getString("uid")));
            }
        }
        if (removed) {
            MemoryStore.get().save(row);
        }
    }
}
