// Stand-in for the host platform's entity metadata: its name.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {
    private final LocaleString name;

    public EntityMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
