// Stand-in host: reads the app's metadata files (src/main/resources/metadata/<name>.json) from the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
    private static final Map<String, JSONObject> CACHE = new HashMap<>();

    private Metadata() {
    }

    /** The parsed metadata of a form or entity, or null when the app has no file for it. */
    public static synchronized JSONObject get(String name) {
        if (name == null) {
            return null;
        }
        if (!CACHE.containsKey(name)) {
            CACHE.put(name, read("/metadata/" + name + ".json"));
        }
        return CACHE.get(name);
    }

    private static JSONObject read(String resource) {
        try (InputStream in = Metadata.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
