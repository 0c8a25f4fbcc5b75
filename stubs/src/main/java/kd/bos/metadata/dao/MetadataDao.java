// Stand-in for the host platform's metadata store: answers from the forms file (the id of a form is its number).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's (Form) or its entity's (Entity) metadata, named by the forms file's caption. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        LocaleString name = new LocaleString(FormMetadataCache.getFormConfig(id).getCaption().getLocaleValue());
        return category == MetaCategory.Form ? new FormMetadata(name) : new EntityMetadata(name);
    }
}
