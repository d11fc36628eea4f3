/*
 * Holds a set of user ids bound to a VkApi, with set operations and batched profile lookups.
 * getData is the core method: it splits the ids with ExecuteDivider, sends each chunk as one
 * execute script, and keys the results by the numeric id string from the response. getAlive,
 * getDisplayNames, getNames, getCities and getCitiesNames are all built on that map. combine
 * replaces the id array in place, while intersect returns a new Users.
 */
package com.elrovo.vkapi.users;

import com.elrovo.vkapi.VkApi;
import com.elrovo.vkapi.enums.UserDataField;
import com.elrovo.vkapi.tools.ExecuteDivider;
import com.elrovo.vkapi.tools.ExecuteTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users {
    
    
    private final VkApi api;
    /**
     * Not final, because combine replaces it. getIds hands out this same array, so a caller's
     * writes to it change this object.
     */
    private String[] ids;
    
    
    public Users(VkApi api, List<String> ids) {
        this(api, ids.toArray(new String[0]));
    }
    public Users(VkApi api, String... ids) {
        this.api = api;
        this.ids = ids;
    }
    
    public void combine(Users users){
        combine(users.getIds());
    }
    public void combine(List<String> ids){
        combine(ids.toArray(new String[0]));
    }
    /**
     * The union goes through a HashSet, so duplicates are dropped and order is lost: ["1","2"]
     * combined with ["2","3"] gives 1, 2 and 3 in some order.
     */
    public void combine(String... ids){
        HashSet<String> set = new HashSet<>();
        set.addAll(Arrays.asList(ids));
        set.addAll(Arrays.asList(this.ids));
        this.ids = set.toArray(new String[0]);
    }
    
    public int getCount(){
        return ids.length;
    }
    
    /**
     * The result keeps arr2's order and any duplicates from arr2. Progress runs over both loops as
     * index / total: with 2 and 2 ids it reports 0, 25, 50 and 75, and never 100.
     */
    public Users intersect(Users users, Consumer<Integer> progress){
        String[] arr1 = getIds();
        String[] arr2 = users.getIds();
        
        double full = arr1.length + arr2.length;
        
        HashMap<String, Integer> map = new HashMap<>();
        for(int i = 0; i < arr1.length; i++) {
            map.put(arr1[i], 1);
            progress.accept((int) (100 * i / full));
        }
        ArrayList<String> result = new ArrayList<>();
        for(int i = 0; i < arr2.length; i++) {
            if(map.containsKey(arr2[i])) result.add(arr2[i]);
            progress.accept((int) (100 * (arr1.length + i) / full));
        }
        
        return new Users(api, result);
    }
    
    public Users intersect(Users users){
        String[] arr1 = getIds();
        String[] arr2 = users.getIds();
    
        HashMap<String, Integer> map = new HashMap<>();
        for(int i = 0; i < arr1.length; i++) {
            map.put(arr1[i], 1);
        }
        ArrayList<String> result = new ArrayList<>();
        for(int i = 0; i < arr2.length; i++) {
            if(map.containsKey(arr2[i])) result.add(arr2[i]);
        }
        
        return new Users(api, result);
    }
    
    /**
     * Keeps ids whose deactivated field is absent. Ids missing from the response are dropped
     * entirely.
     */
    public Users getAlive(){
        ArrayList<String> alive = new ArrayList<>();
        HashMap<String, String> status = getData(UserDataField.DEACTIVATED);
        status.forEach((key, value) -> {
            if(value == null) alive.add(key);
        });
        return new Users(api, alive.toArray(new String[0]));
    }
    
    /**
     * Joins first and last name with a space, e.g. "Ann Lee". A missing part is concatenated as
     * the text "null".
     */
    public HashMap<String, String> getDisplayNames() {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, HashMap<UserDataField, String>> entry : getData(UserDataField.FIRST_NAME, UserDataField.LAST_NAME).entrySet()) {
            map.put(entry.getKey(), entry.getValue().get(UserDataField.FIRST_NAME) + " " + entry.getValue().get(UserDataField.LAST_NAME));
        }
        return map;
    }
    
    public HashMap<String, String> getNames() {
        return getData(UserDataField.FIRST_NAME);
    }
    
    public HashMap<String, String> getCities() {
        return getData(UserDataField.CITY);
    }
    
    /**
     * The city value is JSON text, so the title is cut out by splitting: {"id":1,"title":"Moscow"}
     * yields Moscow. A null city stays null.
     */
    public HashMap<String, String> getCitiesNames() {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : getCities().entrySet()) {
            if (entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue().split("\"title\":\"")[1].split("\"")[0]);
            } else map.put(entry.getKey(), null);
        }
        return map;
    }
    public String[] getIds(){
        return ids;
    }
    
    public User[] getUsers(){
        User[] users = new User[ids.length];
        for(int i = 0;i < ids.length;i++){
            users[i] = new User(api, ids[i]);
        }
        return users;
    }
    
    @Override
    public String toString() {
        // Shows the count and at most the first 10 ids.
        return "Users(count:" + getCount() + ",examples:\"" + String.join(",", Arrays.asList(ids).subList(0, Math.min(10, ids.length))) + "\")";
    }
    
    /**
     * Flattens the per-field maps to a single field; ids missing from the response are absent from
     * the result.
     */
    public HashMap<String, String> getData(UserDataField field){
        HashMap<String, String> map = new HashMap<>();
        for(Map.Entry<String, HashMap<UserDataField, String>> entry : getData(new UserDataField[]{field}).entrySet()){
            map.put(entry.getKey(), entry.getValue().get(field));
        }
        return map;
    }
    
    public HashMap<String, HashMap<UserDataField, String>> getData(UserDataField... fields){
        return getData((e) -> {}, fields);
    }
    
    /**
     * Calls percent with 0 first, then once per chunk with the running total, reported before that
     * chunk's request is sent. Each chunk holds at most 780 × MAX_EXECUTE_API_CALLS ids.
     * splitArray cuts it into groups of 780, and the script calls users.get once per group and
     * concatenates the arrays: a chunk of 1700 ids gives groups of 780, 780 and 140. With no ids,
     * only 0 is reported and an empty map is returned.
     */
    public HashMap<String, HashMap<UserDataField, String>> getData(Consumer<Integer> percent, UserDataField... fields){
        // A one-element array is used so the lambda below can update the counter.
        final int[] currentUsers = new int[]{0};
        percent.accept(0);
        HashMap<String, HashMap<UserDataField, String>> out = new HashMap<>();
        int available = 780;
        ExecuteDivider.divide(ids).by(available).run(chunk -> {
            currentUsers[0] += chunk.length;
            percent.accept((int) (100.0 * ((double) currentUsers[0] / getCount())));
            JSONObject object = api.execute("var splitted = \"" + ExecuteTools.splitArray(chunk, available) + "\".split(\"*\");var out = [];var i = 0;while(i < splitted.length){out = out + API.users.get({\"user_ids\":splitted[i],\"fields\":\"" + UserDataField.toString(fields) + "\"});i = i + 1;}return out;");
            JSONArray array = object.getJSONArray("response");
            for (int i = 0; i < array.length(); i++) {
                HashMap<UserDataField, String> values = new HashMap<>();
                JSONObject profileInfo = array.getJSONObject(i);
                for (UserDataField field : fields) {
                    // Appending "" turns nested JSON objects into their text, which getCitiesNames
                    // relies on. A field missing from the profile maps to null.
                    values.put(field, profileInfo.has(field.getValue()) ? profileInfo.get(field.getValue()) + "" : null);
                }
                // Results are keyed by the response's numeric id, not by the strings held in ids.
                out.put(profileInfo.getInt("id") + "", values);
            }
        });
        return out;
    }
    
    
}
