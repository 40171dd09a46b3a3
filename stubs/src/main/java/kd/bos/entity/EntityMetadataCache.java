/* Stand-in for the host platform's metadata cache: entity types read once from metadata/<number>.json. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> METAS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The raw metadata of a form or entity, or null when none ships. */
    public static JSONObject meta(String number) {
        if (number == null) {
            return null;
        }
        return METAS.computeIfAbsent(number, n -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + n + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    public static boolean exists(String number) {
        return meta(number) != null;
    }

    /** The entity type; a form that shows another entity's data ("entity") gives that entity's type. */
    public static MainEntityType getDataEntityType(String number) {
        JSONObject meta = meta(number);
        if (meta == null) {
            throw new KDBizException("实体元数据不存在：" + number);
        }
        if (meta.getString("entity") != null) {
            return getDataEntityType(meta.getString("entity"));
        }
        return TYPES.computeIfAbsent(number, n -> new MainEntityType(n, meta));
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        return getDataEntityType(number).getOperations();
    }
}
