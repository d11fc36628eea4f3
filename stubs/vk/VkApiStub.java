/*
 * Runs an HTTP server on loopback. Its /method/ handler merges the query and form parameters,
 * resolves access_token to a user record, dispatches on the method name and wraps the result as
 * response or error. /photo/ serves the images behind the photo URLs that groups.getById hands
 * out. Script interprets the code sent to execute over Rhino's syntax tree, and sends its API
 * calls back into the same dispatcher with the same user.
 */
package vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;
import org.mozilla.javascript.ast.WhileLoop;

/**
 * A stand-in for the VK API, for tests and the example: a small HTTP server on a free loopback port
 * that computes every answer from its data file (stubs/vk.json) and the request. It answers only
 * the methods the library calls: users.get, users.search, groups.get, groups.getById,
 * groups.search, groups.getMembers, database.getCities and execute, whose VKScript it runs.
 * users.search applies q, sex, city, offset and count; its other parameters are accepted and not
 * applied. groups.getMembers accepts fields and still answers ids.
 */
public class VkApiStub {

    private final JSONObject data;
    private final HttpServer server;

    private VkApiStub(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/", this::answer);
        server.createContext("/photo/", this::photo);
        server.start();
    }

    public static VkApiStub start(Path data) throws IOException {
        return new VkApiStub(new JSONObject(Files.readString(data)));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/method/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class ApiError extends RuntimeException {
        private final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
        params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JSONObject reply = new JSONObject();
        try {
            String method = exchange.getRequestURI().getPath().substring("/method/".length());
            reply.put("response", call(method, params, user(params.get("access_token"))));
        } catch (ApiError e) {
            reply.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        } catch (RuntimeException e) {
            // Any other failure, including a script construct that Script does not support,
            // becomes error 100 here. VK instead reports script compile and runtime failures as
            // errors 12 and 13.
            reply.put("error", new JSONObject().put("error_code", 100).put("error_msg", "One of the parameters specified was missing or invalid: " + e.getMessage()));
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void photo(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/photo/".length());
        int size = Integer.parseInt(name.replace(".png", ""));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // VK photo URLs lead to real pictures. Here every image is a blank transparent square
        // whose side is the number in the file name.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
        send(exchange, png.toByteArray());
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> params = new HashMap<>();
        if(query == null || query.isEmpty()) {
            return params;
        }
        for(String pair : query.split("&")) {
            String[] entry = pair.split("=", 2);
            params.put(URLDecoder.decode(entry[0], StandardCharsets.UTF_8), entry.length > 1 ? URLDecoder.decode(entry[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private JSONObject user(String token) {
        JSONObject tokens = data.getJSONObject("tokens");
        if(token == null || !tokens.has(token)) {
            throw new ApiError(5, "User authorization failed");
        }
        return find("users", tokens.get(token) + "");
    }

    /** Finds a user or group by its numeric id or its screen name. */
    private JSONObject find(String section, String key) {
        for(Object item : data.getJSONArray(section)) {
            JSONObject record = (JSONObject) item;
            if(key.equals(record.get("id") + "") || key.equals(record.optString("screen_name"))) {
                return record;
            }
        }
        return null;
    }

    private static List<String> list(String commaList) {
        return commaList == null || commaList.isEmpty() ? List.of() : Arrays.asList(commaList.split(","));
    }

    /** Copies the always-present keys, then each requested field the record has. */
    private static JSONObject pick(JSONObject record, String fields, String... always) {
        JSONObject out = new JSONObject();
        for(String key : always) {
            out.put(key, record.get(key));
        }
        for(String field : list(fields)) {
            if(record.has(field)) {
                out.put(field, record.get(field));
            }
        }
        return out;
    }

    private static JSONObject page(List<Object> items, Map<String, String> params, int count) {
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        count = Math.max(0, Math.min(1000, Integer.parseInt(params.getOrDefault("count", count + ""))));
        int from = Math.min(offset, items.size());
        return new JSONObject().put("count", items.size()).put("items", items.subList(from, Math.min(items.size(), from + count)));
    }

    private Object call(String method, Map<String, String> params, JSONObject user) {
        List<Object> found = new ArrayList<>();
        switch(method) {
            case "users.get": {
                JSONArray out = new JSONArray();
                List<String> ids = list(params.get("user_ids"));
                for(String key : ids.isEmpty() ? List.of(user.get("id") + "") : ids) {
                    JSONObject record = find("users", key);
                    if(record != null) {
                        out.put(pick(record, params.get("fields"), "id", "first_name", "last_name"));
                    }
                }
                return out;
            }
            case "users.search": {
                String q = params.getOrDefault("q", "").toLowerCase();
                String sex = params.getOrDefault("sex", "0");
                for(Object item : data.getJSONArray("users")) {
                    JSONObject record = (JSONObject) item;
                    String name = (record.getString("first_name") + " " + record.getString("last_name")).toLowerCase();
                    JSONObject city = record.optJSONObject("city");
                    if(name.contains(q) && (sex.equals("0") || sex.equals(record.opt("sex") + ""))
                            && (!params.containsKey("city") || city != null && params.get("city").equals(city.get("id") + ""))) {
                        found.add(pick(record, null, "id", "first_name", "last_name"));
                    }
                }
                return page(found, params, 20);
            }
            case "groups.get": {
                for(Object item : data.getJSONArray("groups")) {
                    if(((JSONObject) item).getJSONArray("members").toList().contains(Integer.parseInt(params.get("user_id")))) {
                        found.add(((JSONObject) item).get("id"));
                    }
                }
                return page(found, params, 1000);
            }
            case "groups.getById": {
                JSONArray out = new JSONArray();
                for(String key : list(params.getOrDefault("group_ids", params.get("group_id")))) {
                    JSONObject group = find("groups", key);
                    if(group == null) {
                        continue;
                    }
                    JSONObject item = pick(group, params.get("fields"), "id", "name", "screen_name");
                    for(String field : list(params.get("fields"))) {
                        if(field.equals("members_count")) {
                            item.put(field, group.getJSONArray("members").length());
                        } else if(field.startsWith("photo_")) {
                            item.put(field, getUrl().replace("/method/", "/photo/") + field.substring("photo_".length()) + ".png");
                        }
                    }
                    out.put(item);
                }
                return out;
            }
            case "groups.search": {
                String q = params.getOrDefault("q", "").toLowerCase();
                for(Object item : data.getJSONArray("groups")) {
                    if(((JSONObject) item).getString("name").toLowerCase().contains(q)) {
                        found.add(pick((JSONObject) item, null, "id", "name", "screen_name"));
                    }
                }
                return page(found, params, 20);
            }
            case "groups.getMembers": {
                JSONObject group = find("groups", params.getOrDefault("group_id", ""));
                if(group == null) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id");
                }
                if(group.optBoolean("closed")) {
                    throw new ApiError(15, "Access denied");
                }
                String filter = params.getOrDefault("filter", "");
                List<Object> friends = user.getJSONArray("friends").toList();
                List<Object> managers = group.getJSONArray("managers").toList();
                for(Object member : group.getJSONArray("members")) {
                    if(filter.isEmpty() || filter.equals("managers") && managers.contains(member) || filter.equals("friends") && friends.contains(member)) {
                        found.add(member);
                    }
                }
                // VK orders time_asc and time_desc by the date members joined. Here the time sorts
                // keep the order of the members array, and time_desc reverses it.
                String sort = params.getOrDefault("sort", "id_asc");
                if(sort.startsWith("id_")) {
                    found.sort((a, b) -> Integer.compare((Integer) a, (Integer) b));
                }
                if(sort.endsWith("_desc")) {
                    Collections.reverse(found);
                }
                return page(found, params, 1000);
            }
            case "database.getCities": {
                String q = params.getOrDefault("q", "").toLowerCase();
                boolean all = params.getOrDefault("need_all", "0").matches("1|true");
                for(Object item : data.getJSONArray("cities")) {
                    JSONObject city = (JSONObject) item;
                    if(params.getOrDefault("country_id", "1").equals(city.get("country") + "")
                            && city.getString("title").toLowerCase().startsWith(q) && (all || city.getBoolean("important"))) {
                        found.add(pick(city, "area,region", "id", "title"));
                    }
                }
                return page(found, params, 100);
            }
            case "execute": {
                // Only while, var, return and expression statements, plus the expressions that
                // eval handles, are supported. VKScript also has if and further operators, which
                // fail here with error 100.
                FunctionNode script = (FunctionNode) new Parser().parse("function script(){" + params.get("code") + "\n}", "execute", 1).getFirstChild();
                return new Script(user).run(script.getBody());
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    /** Runs the VKScript that execute receives, over the tree that Rhino's parser builds. */
    private class Script {

        private final JSONObject user;
        private final Map<String, Object> vars = new HashMap<>();
        private Object result;
        private boolean returned;

        Script(JSONObject user) {
            this.user = user;
        }

        Object run(AstNode body) {
            exec(body);
            return result;
        }

        private void exec(Node node) {
            if(returned) {
                return;
            }
            if(node instanceof WhileLoop) {
                WhileLoop loop = (WhileLoop) node;
                while(!returned && truthy(eval(loop.getCondition()))) {
                    exec(loop.getBody());
                }
            } else if(node instanceof Block || node instanceof Scope) {
                for(Node child : node) {
                    exec(child);
                }
            } else if(node instanceof VariableDeclaration) {
                for(VariableInitializer variable : ((VariableDeclaration) node).getVariables()) {
                    vars.put(((Name) variable.getTarget()).getIdentifier(), variable.getInitializer() == null ? null : eval(variable.getInitializer()));
                }
            } else if(node instanceof ReturnStatement) {
                result = eval(((ReturnStatement) node).getReturnValue());
                returned = true;
            } else if(node instanceof ExpressionStatement) {
                eval(((ExpressionStatement) node).getExpression());
            } else {
                throw new IllegalArgumentException("unsupported statement " + ((AstNode) node).toSource());
            }
        }

        private Object eval(AstNode node) {
            if(node instanceof NumberLiteral) {
                return number(((NumberLiteral) node).getNumber());
            } else if(node instanceof StringLiteral) {
                return ((StringLiteral) node).getValue();
            } else if(node instanceof Name) {
                return vars.get(((Name) node).getIdentifier());
            } else if(node instanceof ParenthesizedExpression) {
                return eval(((ParenthesizedExpression) node).getExpression());
            } else if(node instanceof ArrayLiteral) {
                JSONArray array = new JSONArray();
                ((ArrayLiteral) node).getElements().forEach(element -> array.put(eval(element)));
                return array;
            } else if(node instanceof ObjectLiteral) {
                JSONObject object = new JSONObject();
                for(ObjectProperty property : ((ObjectLiteral) node).getElements()) {
                    AstNode key = property.getLeft();
                    object.put(key instanceof Name ? ((Name) key).getIdentifier() : eval(key) + "", eval(property.getRight()));
                }
                return object;
            } else if(node instanceof Assignment && node.getType() == Token.ASSIGN) {
                Object value = eval(((Assignment) node).getRight());
                vars.put(((Name) ((Assignment) node).getLeft()).getIdentifier(), value);
                return value;
            } else if(node instanceof InfixExpression && node.getType() == Token.ADD) {
                return add(eval(((InfixExpression) node).getLeft()), eval(((InfixExpression) node).getRight()));
            } else if(node instanceof InfixExpression && node.getType() == Token.LT) {
                return ((Number) eval(((InfixExpression) node).getLeft())).doubleValue() < ((Number) eval(((InfixExpression) node).getRight())).doubleValue();
            } else if(node instanceof PropertyGet) {
                Object target = eval(((PropertyGet) node).getTarget());
                String property = ((PropertyGet) node).getProperty().getIdentifier();
                if(property.equals("length")) {
                    return target instanceof JSONArray ? ((JSONArray) target).length() : target.toString().length();
                }
                return target instanceof JSONObject ? ((JSONObject) target).opt(property) : null;
            } else if(node instanceof ElementGet) {
                Object target = eval(((ElementGet) node).getTarget());
                Object element = eval(((ElementGet) node).getElement());
                return target instanceof JSONArray ? ((JSONArray) target).opt(((Number) element).intValue()) : ((JSONObject) target).opt(element + "");
            } else if(node instanceof FunctionCall) {
                return call((FunctionCall) node);
            }
            throw new IllegalArgumentException("unsupported expression " + node.toSource());
        }

        /** API.section.method({...}) goes to the same handlers as a direct request; a failed call gives false. */
        private Object call(FunctionCall call) {
            PropertyGet function = (PropertyGet) call.getTarget();
            String target = function.getTarget().toSource();
            String name = function.getProperty().getIdentifier();
            List<Object> args = new ArrayList<>();
            call.getArguments().forEach(argument -> args.add(eval(argument)));
            if(target.startsWith("API.")) {
                Map<String, String> params = new HashMap<>();
                JSONObject object = args.isEmpty() ? new JSONObject() : (JSONObject) args.get(0);
                object.keySet().forEach(key -> params.put(key, object.get(key) + ""));
                try {
                    return VkApiStub.this.call(target.substring("API.".length()) + "." + name, params, user);
                } catch (ApiError e) {
                    // A failed API call gives false, as in VK, but this stub never adds the
                    // execute_errors list that VK includes in the reply.
                    return false;
                }
            } else if(name.equals("split")) {
                return new JSONArray(eval(function.getTarget()).toString().split(Pattern.quote(args.get(0).toString()), -1));
            }
            throw new IllegalArgumentException("unsupported call " + call.toSource());
        }

        /** Numbers add, arrays concatenate (a non-array is appended), anything else joins as strings. */
        private Object add(Object left, Object right) {
            if(left instanceof JSONArray) {
                JSONArray out = new JSONArray();
                ((JSONArray) left).forEach(out::put);
                if(right instanceof JSONArray) {
                    ((JSONArray) right).forEach(out::put);
                } else {
                    out.put(right);
                }
                return out;
            }
            if(left instanceof Number && right instanceof Number) {
                return number(((Number) left).doubleValue() + ((Number) right).doubleValue());
            }
            return left + "" + right;
        }

        private boolean truthy(Object value) {
            return value instanceof Boolean ? (Boolean) value : value instanceof Number ? ((Number) value).doubleValue() != 0 : value != null;
        }

        private Object number(double value) {
            return value == Math.rint(value) ? (Object) (long) value : value;
        }
    }
}
