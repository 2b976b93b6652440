/*
 * Holds a JSON text and reads it either as an instance of a given class through Gson or as the
 * string form of the root's direct child values.
 */
package dev.ssdd.rtdb;

import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

public class DataSnapshot {

    private final String json;

    public DataSnapshot(String json) {
        this.json = json;
    }

    public <T> T getValue(Class<T> valueType) {
        try {
            DocumentContext context = JsonPath.parse(json);
            String queryResult = context.jsonString();
            Gson parser = new Gson();
            return parser.fromJson(queryResult, valueType);
        } catch (Exception e) {
            System.out.println(e + " something went wrong (maybe the json format is incorrect) " + "file received: " + json);
            return null;
        }
    }
    
    public String getValue() {
            DocumentContext context = JsonPath.parse(json);           

            // The path $.* selects every direct child of the root, so object keys are dropped from
            // the result.
            return  context.read("$.*").toString();

        }


}
