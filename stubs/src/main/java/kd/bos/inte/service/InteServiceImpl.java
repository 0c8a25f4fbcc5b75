// Stand-in for the host platform's internationalisation service: the enabled languages are the run's "inte_language" rows.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.MemoryStore;

public class InteServiceImpl {
    /** The stored languages (id, number, name) in the order they were stored. */
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().all("inte_language")) {
            langs.add(new EnabledLang(row.getString("id"), row.getString("number"), row.getString("name")));
        }
        return langs;
    }
}
