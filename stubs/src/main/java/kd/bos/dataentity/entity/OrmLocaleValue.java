// Stand-in for the host platform's multi-language value as stored by its ORM.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }
}
