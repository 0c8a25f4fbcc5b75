// Stand-in for the host platform's metadata store: answers from the forms file (the id of a form is its number).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(new LocaleString(FormMetadataCache.getFormConfig(id).getCaption().getLocaleValue()));
    }
}
