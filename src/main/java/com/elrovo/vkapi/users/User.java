/*
 * Wraps one user id together with a VkApi. Profile fields are read through Users.getData, and
 * group lists through direct groups.get requests. The request methods print failures and return
 * null or 0. Equality depends only on the id.
 */
package com.elrovo.vkapi.users;

import com.elrovo.vkapi.VkApi;
import com.elrovo.vkapi.VkApiRequest;
import com.elrovo.vkapi.enums.UserDataField;
import com.elrovo.vkapi.groups.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;

public class User {
    
    
    private final String id;
    private final VkApi api;
    public User(VkApi api, String id) {
        this.id = id;
        this.api = api;
    }
    
    public String getId() {
        return id;
    }
    
    public String getCity(){
        return getData(UserDataField.CITY);
    }
    
    public String getName(){
        return getData(UserDataField.FIRST_NAME);
    }
    
    public String getLastName(){
        return getData(UserDataField.LAST_NAME);
    }
    
    /**
     * Returns null when no profile in the response has a numeric id whose string form equals this
     * id exactly.
     */
    public String getData(UserDataField field){
        HashMap<UserDataField, String> data = getData(new UserDataField[]{field});
        return data == null ? null : data.get(field);
    }
    
    /**
     * Builds a one-element Users and takes this id's entry from its result map.
     */
    public HashMap<UserDataField, String> getData(UserDataField... fields){
        return new Users(api, id).getData(fields).get(id);
    }
    
    /**
     * Fetches the first 20 groups.
     */
    public Groups getGroups(){
        return getGroups(20, 0);
    }
    
    public Groups getGroups(int count){
        return getGroups(count, 0);
    }
    
    /**
     * Converts each numeric item id to a string for Groups. On any exception, including a missing
     * "response" key, it prints the error and returns null.
     */
    public Groups getGroups(int count, int offset){
        try{
            ArrayList<String> ids = new ArrayList<>();
            JSONArray array = VkApiRequest
                    .create("groups.get")
                    .set("user_id", id)
                    .set("count", count)
                    .set("offset", offset)
                    .execute(api)
                    .getJSONObject("response")
                    .getJSONArray("items");
            for(int r = 0; r < array.length(); r++){
                ids.add(array.getInt(r) + "");
            }
            return new Groups(api, ids.toArray(new String[0]));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Requests a single item only to read the total "count" field. It returns 0 on failure, which
     * can't be told apart from a user with no groups.
     */
    public int getGroupsCount(){
        try {
            return VkApiRequest.create("groups.get")
                    .set("user_id", id)
                    .set("count", 1)
                    .set("offset", 0)
                    .execute(api)
                    .getJSONObject("response")
                    .getInt("count");
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    
    @Override
    public String toString() {
        return "User(id:" + id + ")";
    }
    
    /**
     * Compares ids only, so two Users built on different VkApi instances with the same id are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return Objects.equals(id, user.id);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
