/*
 * Wraps one group id, numeric or text, with the VkApi whose token it uses. Each getData call sends
 * its own groups.getById request and reads the requested fields from the first response entry;
 * only the three icons are kept, loaded on first use. When all members are requested, getMembers
 * learns the member total first, then collects ids in batches through scripts run by
 * VkApi.executeStr.
 */
package com.elrovo.vkapi.groups;

import com.elrovo.vkapi.VkApi;
import com.elrovo.vkapi.VkApiRequest;
import com.elrovo.vkapi.enums.GroupFields;
import com.elrovo.vkapi.users.Users;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class Group {

  private final VkApi api;
  private final String id;

  private BufferedImage photo_50;
  private BufferedImage photo_100;
  private BufferedImage photo_200;

  public Group(VkApi api, String id) {
    this.api = api;
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return getData(GroupFields.NAME);
  }

  public Group getNumberIds() {
    return new Group(api, getData(GroupFields.ID));
  }

  public BufferedImage getIcon50() {
    try {
      // A failed load leaves the field null, so the next call tries again.
      if(photo_50 == null) {
        photo_50 = ImageIO.read(new URL(getData(GroupFields.PHOTO_50)));
      }
      return photo_50;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public BufferedImage getIcon100() {
    try {
      if(photo_100 == null) {
        photo_100 = ImageIO.read(new URL(getData(GroupFields.PHOTO_100)));
      }
      return photo_100;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public BufferedImage getIcon200() {
    try {
      if(photo_200 == null) {
        photo_200 = ImageIO.read(new URL(getData(GroupFields.PHOTO_200)));
      }
      return photo_200;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public Group cacheData(GroupFields... fields) {
    getData(fields);
    return this;
  }

  public String getFormattedMemberCountString() {
    String countString = getData(GroupFields.MEMBERS_COUNT) + "";
    StringBuilder builder = new StringBuilder();
    // Walks back in steps of three, putting a space before each digit group: 1234567 gives " 1 234
    // 567". The final trim drops the leading spaces, including the extra one that a length
    // divisible by three adds.
    for(int i = countString.length(); i >= 0; i -= 3) {
      builder.insert(0, countString, Math.max(0, i - 3), i).insert(0, " ");
    }
    // Picks the noun form by the last digit; 11 to 14 take the form of 5.
    int count = Integer.parseInt(countString);
    // For 112, 112 % 100 / 10 is 1, giving case 0 and the default form; 122 gives case 2.
    switch (count % 100 / 10 == 1 ? 0 : count % 10) {
      case 1: {
        builder.append(" подписчик");
        break;
      }
      case 2:
      case 3:
      case 4: {
        builder.append(" подписчика");
        break;
      }
      default: {
        builder.append(" подписчиков");
        break;
      }
    }
    return builder.toString().trim();
  }

  public String getData(GroupFields field) {
    return getData(new GroupFields[]{field}).get(field);
  }

  /**
   * Joins the field names with commas into one request; a field absent from the reply maps to
   * null, and any failure returns null rather than a map.
   */
  public HashMap<GroupFields, String> getData(GroupFields... fields) {
    try {
      ArrayList<String> fieldsText = new ArrayList<>();
      for(GroupFields field : fields) {
        fieldsText.add(field.getValue());
      }
      JSONObject object = VkApiRequest.create("groups.getById")
              .set("group_id", id)
              .set("fields", String.join(",", fieldsText.toArray(new String[0])))
              .execute(api)
              .getJSONArray("response")
              .getJSONObject(0);
      HashMap<GroupFields, String> out = new HashMap<>();
      for(GroupFields field : fields) {
        out.put(field, object.has(field.getValue()) ? object.get(field.getValue()) + "" : null);
      }
      return out;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  public int getMembersCount() {
    return Integer.parseInt(getData(GroupFields.MEMBERS_COUNT));
  }

  public Users getMembers() {
    return getMembers(null);
  }

  public Users getMembers(GroupMembersParameters pm) {
    if(pm == null) {
      pm = GroupMembersParameters.all();
    }
    ArrayList<String> members_ids = new ArrayList<>();
    try {
      int count;
      if(pm.getCount() == GroupMembersParameters.ALL_MEMBERS) {
        // count is set after addParameters so that zero replaces the copied ALL_MEMBERS value;
        // this request only supplies response.count.
        JSONObject response = VkApiRequest.create("groups.getMembers")
                .set("group_id", id)
                .addParameters(pm)
                .set("count", 0)
                .execute(api);
        if(response.has("error") && response.getJSONObject("error").getInt("error_code") == 15) {
          return new Users(api); //Access denied
        }
        count = response.getJSONObject("response").getInt("count");
      } else {
        count = pm.getCount();
      }

      // Each pass sends one script for up to 25000 ids, whose loop asks for 1000 at a time from
      // pm's offset plus the ids already done plus i. For 30000 members there is a pass of 25000
      // with 25 calls from offset 0, then one of 5000 from offset 25000.
      for(int count_it = count; count_it > 0; count_it -= 25000) {
        int step = Math.min(25000, count_it);
        String sort = pm.getSort() != null ? ",\"sort\":\"" + pm.getSort().getValue() + "\"" : "";
        String fields = !pm.getFields().isEmpty() ? ",\"fields\":\"" + pm.getFields() + "\"" : "";
        String filter = pm.getFilter() != null ? ",\"filter\":\"" + pm.getFilter().getValue() + "\"" : "";

        String content =  api.executeStr("var out = [];" +
                "var i = 0;" +
                "while(i < " + step + "){" +
                "out = out + API.groups.getMembers({\"group_id\":\"" + id + "\",\"offset\":(i + " + (pm.getOffset() + (count - count_it)) + "),\"count\":" + Math.min(1000, step) + sort + fields + filter + "}).items;" +
                "i = i + 1000;" +
                "}" +
                "return out;");

        // Cuts the raw reply between the response array markers, splits on commas and keeps at
        // most step ids, because the loop asks in whole thousands: a step of 2500 makes three
        // calls of 1000.
        String[] ids_str = content.split("\\{\"response\":\\[")[1].split("]}")[0].split(",");
        members_ids.addAll(Arrays.asList(ids_str).subList(0, Math.min(step, ids_str.length)));
      }
    } catch (Exception ex) {
      System.out.println("Can't get members: " + id);
      ex.printStackTrace();
      throw new RuntimeException("Can't access VK API");
    }
    return new Users(api, members_ids);
  }

  @Override
  public String toString() {
    return "Group(id:" + id + ")";
  }
}
