/*
 * Holds a list of group ids and fetches data for all of them together. getData passes the ids to
 * ExecuteDivider.divide(...).by(300), and each chunk it hands to run is sent as one script through
 * VkApi.execute, which splits the joined ids on * and calls groups.getById for each part. Results
 * are keyed by the numeric id from the reply, not by the id given.
 */
package com.elrovo.vkapi.groups;

import com.elrovo.vkapi.VkApi;
import com.elrovo.vkapi.enums.GroupFields;
import com.elrovo.vkapi.tools.ExecuteDivider;
import com.elrovo.vkapi.tools.ExecuteTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Groups {

    private final VkApi api;
    private final String[] ids;

    public Groups(VkApi api, List<String> ids) {
        this(api, ids.toArray(new String[0]));
    }

    public Groups(VkApi api, String... ids) {
        this.api = api;
        this.ids = ids;
    }

    public String[] getIds() {
        return ids;
    }

    public Group[] getGroups() {
        Group[] groups = new Group[ids.length];
        for(int i = 0; i < ids.length; i ++) {
            groups[i] = new Group(api, ids[i]);
        }
        return groups;
    }

    public Groups getNumberIds() {
        // Values are the numeric ids; they come out in HashMap order, so the new list need not
        // follow the original id order.
        HashMap<String, String> data = getData(GroupFields.ID);
        ArrayList<String> newIds = new ArrayList<>();
        data.forEach((key, value) -> newIds.add(value));
        return new Groups(api, newIds);
    }

    public HashMap<String, String> getData(GroupFields field) {
        HashMap<String, String> map = new HashMap<>();
        for(Map.Entry<String, HashMap<GroupFields, String>> entry : getData(new GroupFields[]{field}).entrySet()) {
            map.put(entry.getKey(), entry.getValue().get(field));
        }
        return map;
    }

    public LinkedHashMap<String, HashMap<GroupFields, String>> getData(GroupFields... fields) {
        LinkedHashMap<String, HashMap<GroupFields, String>> out = new LinkedHashMap<>();
        // 25 calls times 12 gives 300, the limit handed both to the divider and to
        // ExecuteTools.splitArray.
        int available = VkApi.MAX_EXECUTE_API_CALLS * 12;
        ExecuteDivider.divide(ids).by(available).run(chunk -> {
            JSONObject object = api.execute("var splitted = \"" + ExecuteTools.splitArray(chunk, available) + "\".split(\"*\");" +
                    "var out = [];" +
                    "var i = 0;" +
                    "while(i < splitted.length){" +
                    "out = out + API.groups.getById({\"group_ids\":splitted[i],\"fields\":\"" + GroupFields.toString(fields) + "\"});" +
                    "i = i + 1;" +
                    "}" +
                    "return out;");
            JSONArray array = object.getJSONArray("response");
            for(int i = 0; i < array.length(); i++) {
                HashMap<GroupFields, String> values = new HashMap<>();
                JSONObject group = array.getJSONObject(i);
                for(GroupFields field : fields) {
                    // A field missing from a group's reply maps to null.
                    values.put(field, group.has(field.getValue()) ? group.get(field.getValue()) + "" : null);
                }
                // A group returned twice keeps only its last values.
                out.put(group.getInt("id") + "", values);
            }
        });
        return out;
    }

    public int getCount() {
        return ids.length;
    }

    public boolean contains(String id) {
        return Arrays.asList(ids).contains(id);
    }

    @Override
    public String toString() {
        // Shows the total and at most the first ten ids.
        return "Groups(count:" + getCount() + ",examples:\"" + String.join(",", Arrays.asList(ids).subList(0, Math.min(10, ids.length))) + "\")";
    }
}
