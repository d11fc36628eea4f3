/*
 * Builds one API method call: set and addParameters collect named values, toString(token) turns
 * them into a GET URL under url, and execute opens that URL and parses the reply as JSON. Both
 * execute paths go through VkApi.enterApiQueue. The CharSequence methods and plain toString all
 * use the placeholder TOKEN in place of the real token, so printed forms leave the token out.
 */
package com.elrovo.vkapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class VkApiRequest implements CharSequence {

  public static boolean debug = false;
  public static String url = "https://api.vk.com/method/";

  public static VkApiRequest create(String name) {
    return new VkApiRequest(name);
  }

  private final String name;
  private final HashMap<String, Object> parameters = new HashMap<>();

  public VkApiRequest(String name) {
    this.name = name;
  }

  /**
   * A repeated name replaces the earlier value, so the last call wins.
   */
  public VkApiRequest set(String parameter, Object value) {
    parameters.put(parameter, value);
    return this;
  }

  public VkApiRequest addParameters(ApiParameters parameters) {
    for(Map.Entry<String, String> entry : parameters.entrySet()) {
      set(entry.getKey(), entry.getValue());
    }
    return this;
  }

  /**
   * Fails fast with checkToken's exception before waiting in the queue.
   */
  public JSONObject execute(VkApi api) throws IOException {
    api.checkToken();
    return execute(api.getToken());
  }

  public JSONObject execute(String token) throws IOException {
    VkApi.enterApiQueue();

    // Printed on every call, whatever debug is set to, using the masked form.
    System.out.println(toString());

    URLConnection connection = new URL(toString(token)).openConnection();

    String content;
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      content = reader.lines().collect(Collectors.joining());
    }
    JSONObject received = new JSONObject(content);
    if(debug) {
      System.out.println("{");
      System.out.println("  " + toString());
      System.out.println("  " + received.toString(4));
      System.out.println("}");
    }
    return received;
  }

  @Override
  public String toString() {
    return toString("TOKEN");
  }

  /**
   * Parameter order follows HashMap iteration; a null value throws inside the try and makes the
   * method return null.
   */
  public String toString(String token) {
    try {
      StringBuilder builder = new StringBuilder();
      builder.append(url).append(name).append("?");
      for(Map.Entry<String, Object> entry : parameters.entrySet()) {
        builder.append(entry.getKey()).append("=").append(VkApi.clearUrl(entry.getValue().toString())).append("&");
      }
      builder.append("access_token=").append(token).append("&v=5.124");
      return builder.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public int length() {
    return toString().length();
  }

  @Override
  public char charAt(int index) {
    return toString().charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return toString().subSequence(start, end);
  }
}
