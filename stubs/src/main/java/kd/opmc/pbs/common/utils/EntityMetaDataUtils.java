// Stand-in for the performance base services' entity metadata utility: combo captions come from the forms file (forms.json, a combo field's "items").
package kd.opmc.pbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetaDataUtils {

    /** The caption of a combo field's value; the value itself when no caption is given. */
    public static String getEntityComboFieldItemName(String entityNumber, String fieldKey, String value) {
        try (InputStream in = EntityMetaDataUtils.class.getClassLoader().getResourceAsStream("forms.json")) {
            if (in == null) {
                return value;
            }
            JSONObject forms = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject form = forms.getJSONObject(entityNumber);
            JSONObject fields = form == null ? null : form.getJSONObject("fields");
            JSONObject field = fields == null ? null : fields.getJSONObject(fieldKey);
            JSONObject items = field == null ? null : field.getJSONObject("items");
            String caption = items == null || value == null ? null : items.getString(value);
            return caption == null ? value : caption;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read forms.json", e);
        }
    }
}
