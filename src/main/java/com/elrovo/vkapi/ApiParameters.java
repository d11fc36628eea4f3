/*
 * Keeps two string maps: values set with put and defaults declared with addVariable. get returns
 * the set value or else the default, while entrySet exposes only set values, so
 * VkApiRequest.addParameters never copies defaults into a request. A subclass such as
 * GroupMembersParameters declares its keys in its constructor and wraps put in typed setters.
 */
package com.elrovo.vkapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApiParameters implements Cloneable {

    private HashMap<String, String> parameters = new HashMap<>();
    private HashMap<String, String> defaultParameters = new HashMap<>();

    protected void put(String key, Object value) {
        parameters.put(key, value.toString());
    }

    protected void addVariable(String key) {
        addVariable(key, null);
    }

    /**
     * A null default is stored as the empty string, so get on a declared key never returns null.
     */
    protected void addVariable(String key, Object value) {
        if(value == null) {
            value = "";
        }
        defaultParameters.put(key, value.toString());
    }

    protected String getDefault(String key) {
        return defaultParameters.get(key);
    }

    protected String get(String key) {
        return get(key, getDefault(key));
    }

    /**
     * An unset key with a null defaultValue throws NullPointerException, which get(key) hits for
     * any key never declared.
     */
    protected String get(String key, Object defaultValue) {
        if(contains(key)) {
            return parameters.get(key);
        }
        return defaultValue.toString();
    }

    protected boolean contains(String key) {
        return parameters.containsKey(key);
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return parameters.entrySet();
    }
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for(Map.Entry<String, String> entry : parameters.entrySet()) {
            out.append("\"").append(entry.getKey()).append("\"").append(":").append("\"").append(entry.getValue()).append("\"").append(",");
        }
        // With no entries, max keeps the cut at zero, giving {}.
        return "{" + out.substring(0, Math.max(0, out.length() - 1)) + "}";
    }

    @Override
    public ApiParameters clone() throws CloneNotSupportedException {
        ApiParameters clone = (ApiParameters) super.clone();
        clone.parameters = new HashMap<>(parameters);
        clone.defaultParameters = new HashMap<>(defaultParameters);
        return clone;
    }
}
