/* Stand-in for the host platform's JSON serialisation, on fastjson; integral numbers read as Long. */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class || type == List.class || type == Object.class) {
            return (T) longs(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> elementType) {
        return elementType == Map.class ? (List<T>) longs(JSON.parse(json)) : (List<T>) JSON.parseArray(json, elementType);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            ((Map<String, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(SerializationUtils::longs);
        }
        return v;
    }
}
