/*
 * Wraps a JSON object text and turns its top-level members into a list, either converted to a
 * caller-given class through Gson or wrapped as Snapshot objects tagged with their key. Both
 * getValue forms read the members with the JsonPath expression $.*, and getKeys reads the keys of
 * the same object.
 */
package dev.ssdd.rtdb;

import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshots {
    private final String json;

    public DataSnapshots(String json) {
        this.json = json;

    }

    public <T> List<T> getValue(Class<T> valueType) {
        try {
            DocumentContext context = JsonPath.parse(json);
            List<LinkedHashMap<String, Object>> snapshots = context.read("$.*");

            List<T> ts = new ArrayList<>();
            for (Object s : snapshots) {
                try {
                    // Each member is written back to JSON and parsed as valueType; a member that
                    // fails to convert is left out, so the list can be shorter than the member
                    // count.
                    ts.add(new Gson().fromJson(new Gson().toJson(s), valueType));
                } catch (Exception e) {
                }

            }
            return ts;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e + " something went wrong (maybe the json format is incorrect) file received: " + json);
            return null;
        }

    }

    public List<Snapshot> getValue() {
        DocumentContext context = JsonPath.parse(json);
        List<LinkedHashMap<String, Object>> list = context.read("$.*");
        List<Snapshot> s = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                LinkedHashMap<String, Object> snapshotMap = list.get(i);
                s.add(new Snapshot(snapshotMap).setParentkey(getKeys()[i].toString()));
            } catch (Exception ignored) {
                // A member whose value is not a JSON object fails the map path and takes this
                // form, with the key passed in as well.
                Object snapshotMap = list.get(i);
                String key = getKeys()[i].toString();
                s.add(new Snapshot(snapshotMap, key).setParentkey(key));
            }
        }
        return s;
    }

    public Object[] getKeys() {
        return JsonPath.parse(json).<Map<String, Object>>read("$").keySet().toArray();
    }

}
