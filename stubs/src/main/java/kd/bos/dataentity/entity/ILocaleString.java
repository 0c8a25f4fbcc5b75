// Stand-in for the host platform's multi-language text interface.
package kd.bos.dataentity.entity;

import java.util.Map;

/** Language -> text. */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
