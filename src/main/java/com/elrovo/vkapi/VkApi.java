/*
 * Holds the token, app id and user id that requests run under, and offers three inner managers
 * that build VkApiRequest calls or wrap ids in Group, Groups, User and Users objects bound to this
 * instance. Every request, whether it starts here or in VkApiRequest, first waits in
 * enterApiQueue, a static limiter shared by all instances and threads. executeStr posts a script
 * to the execute method and execute parses its reply; Group and Groups use these to batch many
 * calls into one request.
 */
package com.elrovo.vkapi;

import com.elrovo.vkapi.database.City;
import com.elrovo.vkapi.groups.Group;
import com.elrovo.vkapi.groups.Groups;
import com.elrovo.vkapi.users.User;
import com.elrovo.vkapi.users.UserSearchParameters;
import com.elrovo.vkapi.users.Users;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VkApi {

    /**
     * Used by Groups.getData as the per-script call budget.
     */
    public static final int MAX_EXECUTE_API_CALLS = 25;
    public static final int MAX_GET_USERS_IDS = 1000;
    public static final int MAX_GET_GROUPS_IDS = 500;

    /**
     * Start times of the last three calls let through, newest first; because they start at zero,
     * the first three calls pass at once.
     */
    private static long[] apiTime = new long[3];

    private String token = null;
    private long appId = 0;
    private long userId;

    /**
     * Inner-class managers bound to this instance, so every request they make uses this token.
     */
    public GroupsManager Groups = new GroupsManager();
    public UsersManager Users = new UsersManager();
    public DataBaseManager DataBase = new DataBaseManager();

    public VkApi() {}

    public VkApi(int appId) {
        this.appId = appId;
    }

    public VkApi(long appId, String token) {
        this.appId = appId;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public long getAppId() {
        return appId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setUserId(long id) {
        this.userId = id;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Throws NullPointerException for a null or empty token; callers run it before entering the
     * queue, so a failed check uses up no slot.
     */
    void checkToken() {
        if(token == null || token.isEmpty()) {
            throw new NullPointerException("Token is not initialized");
        }
    }

    /**
     * Lets a call through only when the oldest of the three stored times is over 1000 ms old, so
     * at most three calls start in any second. Otherwise it polls every 5 ms while holding the
     * class lock, which makes other callers wait too.
     */
    public static synchronized void enterApiQueue() {
        boolean interrupted = false;
        while(true) {
            long current = System.currentTimeMillis();
            if(current - apiTime[apiTime.length - 1] > 1000) {
                // Shifts every entry one slot right, drops the oldest and puts the new time in
                // front. Being static and synchronized, the limit is shared by all instances and
                // threads.
                long[] buf = Arrays.copyOf(apiTime, apiTime.length);
                System.arraycopy(apiTime, 0, buf, 1, apiTime.length - 1);
                apiTime = buf;
                apiTime[0] = current;
                if(interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Kept until the wait ends, so that the next sleep does not throw at once.
                interrupted = true;
            }
        }
    }

    /**
     * URL-encodes as UTF-8, then puts commas back so comma-joined lists stay literal: "a b,c"
     * becomes "a+b,c". On an encoding error the input comes back unchanged.
     */
    public static String clearUrl(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replace("%2C", ",");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Sends the script as a form-encoded POST body to the execute method and returns the raw reply
     * text, or null after printing the stack trace of any failure.
     */
    public String executeStr(String code) {
        checkToken();
        enterApiQueue();
        try {
            String url = VkApiRequest.url + "execute?access_token=" + token + "&v=5.124";

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");

            try(BufferedWriter stream = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                stream.write("code=" + clearUrl(code));
                stream.flush();
            }

            String content;
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                content = reader.lines().collect(Collectors.joining());
            }
            if(VkApiRequest.debug) {
                System.out.println("{");
                System.out.println("  " + code);
                System.out.println("  " + content);
                System.out.println("}");
            }
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when executeStr failed; a reply that is not a JSON object makes the JSONObject
     * constructor throw.
     */
    public JSONObject execute(String code) {
        String content = executeStr(code);
        if(content == null) {
            return null;
        }
        return new JSONObject(content);
    }

    public class DataBaseManager {

        /**
         * Missing area or region become empty strings; an IOException yields an empty array rather
         * than null.
         */
        public City[] getCities(String q, int country, int count, boolean fullInfo) {
            ArrayList<City> cities = new ArrayList<>();
            try {
                JSONArray array = VkApiRequest.create("database.getCities")
                        .set("country_id", country)
                        .set("q", q)
                        .set("count", count)
                        .set("need_all", fullInfo)
                        .execute(VkApi.this)
                        .getJSONObject("response")
                        .getJSONArray("items");

                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String area = obj.has("area") ? obj.getString("area") : "";
                    String region = obj.has("region") ? obj.getString("region") : "";
                    cities.add(new City(obj.getLong("id"), obj.getString("title"), area, region));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return cities.toArray(new City[0]);
        }
    }

    public class GroupsManager {

        public Groups get(List<String> list) {
            return new Groups(VkApi.this, list.toArray(new String[0]));
        }

        /**
         * A single String argument picks get(String) and gives a Group; two or more arguments, or
         * an array, pick this varargs form.
         */
        public Groups get(String... id) {
            return new Groups(VkApi.this, id);
        }

        public Group get(String id) {
            return new Group(VkApi.this, id);
        }

        /**
         * Wraps the ids of the groups found as strings; on an IOException it returns null.
         */
        public Groups search(String q, int count) {
            try {
                ArrayList<String> ids = new ArrayList<>();
                JSONArray array = VkApiRequest.create("groups.search")
                        .set("q", q)
                        .set("sort", "7")
                        .set("count", count)
                        .execute(VkApi.this).getJSONObject("response").getJSONArray("items");
                for(int i = 0; i < array.length(); i ++) {
                    ids.add(array.getJSONObject(i).getInt("id") + "");
                }
                return new Groups(VkApi.this, ids.toArray(new String[0]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    public class UsersManager {

        /**
         * Calls users.get without ids and wraps the first id returned; null on IOException.
         */
        public User get() {
            try {
                return get(VkApiRequest.create("users.get")
                        .execute(VkApi.this)
                        .getJSONArray("response")
                        .getJSONObject(0)
                        .get("id") + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public User get(String id) {
            return new User(VkApi.this, id);
        }

        public Users get(String... ids) {
            return new Users(VkApi.this, ids);
        }

        public Users get(List<String> list) {
            return new Users(VkApi.this, list.toArray(new String[0]));
        }

        /**
         * Only parameters set explicitly are sent, since addParameters copies entrySet, which
         * holds no defaults; null on IOException.
         */
        public Users search(UserSearchParameters parameters) {
            try {
                JSONArray users = VkApiRequest.create("users.search").addParameters(parameters).execute(VkApi.this).getJSONObject("response").getJSONArray("items");
                String[] ids = new String[users.length()];
                for(int i = 0; i < ids.length; i ++) {
                    ids[i] = users.getJSONObject(i).getInt("id") + "";
                }
                return new Users(VkApi.this, ids);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
