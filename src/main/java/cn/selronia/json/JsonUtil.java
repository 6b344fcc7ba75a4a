package cn.selronia.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
    /**
     * One mapper shared by all calls; Jackson's ObjectMapper can be shared across threads once
     * configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Converts the value to the type through its JSON form.
    public static <T> T parse(Object value, Class<T> type) {
        return OBJECT_MAPPER.convertValue(value, type);
    }
}
