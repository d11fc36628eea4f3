package com.elrovo.vkapi.login;

import com.elrovo.vkapi.VkApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class BrowserVkApi extends VkApi {
    
    
    /**
     * Created lazily by getServerUrl and set back to null when the last pending login completes,
     * so a later login starts a new server.
     */
    private static HttpServer server;
    private static ThreadPoolExecutor executor;
    private static final int PORT = 3001;
    /**
     * UUIDs of instances whose login is in progress; the server shuts down when this set becomes
     * empty.
     */
    private static final HashSet<UUID> customers = new HashSet<>();
    /**
     * Callbacks keyed by state UUID; removing one when its redirect arrives means each runs at
     * most once.
     */
    private static final HashMap<UUID, BiConsumer<String, Long>> listenersMap = new HashMap<>();
    /**
     * Marks the caller as pending, starts the server if none is running, and returns the base URL
     * used as redirect_uri. If binding fails, for instance because the port is taken, server is
     * reset and UnsupportedOperationException is thrown.
     */
    private static String getServerUrl(UUID uuid) {
        customers.add(uuid);
        if(server == null) try {
            server = HttpServer.create();
            server.bind(new InetSocketAddress("127.0.0.1", PORT), 0);
            
            executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            server.setExecutor(executor);
            
            // creates a context for the server, and share the executor with the underlying server implementation
            server.createContext("/", exchange -> {
                try {
                    HashMap<String, String> params = queryToMap(exchange.getRequestURI().getQuery());
                    // Only a request carrying a state parameter counts as a finished login; any
                    // other request gets the flush page.
                    if(params.containsKey("state")) {
                        // The page is sent before the parameters are parsed, so the browser gets a
                        // response even when the parsing below throws; such errors are only
                        // printed.
                        sendPage(exchange, "vkapi_final_page.html");
                        UUID state = UUID.fromString(params.get("state"));
                        String token = params.get("access_token");
                        long userId = Long.parseLong(params.get("user_id"));
                        listenersMap.remove(state).accept(token, userId);
                        
                        customers.remove(state);
                        // Nulling server lets the next getServerUrl build a fresh server instead
                        // of reusing the stopped one.
                        if(customers.size() == 0){
                            server.stop(0);
                            executor.shutdown();
                            server = null;
                        }
                    } else sendPage(exchange, "vkapi_flush_page.html");
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            });
            
            server.start();
        } catch(Exception ex){
            server = null;
            throw new UnsupportedOperationException("Another server is already running");
        }
        return "http://127.0.0.1:" + PORT + "/";
    }
    
    private static void sendPage(HttpExchange exchange, String name) {
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(BrowserVkApi.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8))) {
            String page = reader
                    .lines()
                    .collect(Collectors.joining("\n"));
            // Content length comes from the UTF-8 bytes, not the character count, because
            // non-ASCII text encodes to more bytes than characters.
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStreamWriter writer = new OutputStreamWriter(exchange.getResponseBody(), StandardCharsets.UTF_8);
            writer.write(page);
            writer.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached after an IOException, so the exchange is ended in that case too.
        exchange.close();
    }
    
    /**
     * Splits on "&" and "=" without URL-decoding; a key without "=" maps to "", e.g. "a=1&b" gives
     * {a=1, b=""}.
     */
    private static HashMap<String, String> queryToMap(String query){
        if(query == null || query.isEmpty()) return new HashMap<>();
        HashMap<String, String> result = new HashMap<>();
        for(String param : query.split("&")) {
            String[] entry = param.split("=");
            if(entry.length > 1) {
                result.put(entry[0], entry[1]);
            }else{
                result.put(entry[0], "");
            }
        }
        return result;
    }
    
    /**
     * Serves both as the OAuth state value and as this instance's key in the static customers set
     * and listenersMap.
     */
    private final UUID uuid = UUID.randomUUID();
    private final ArrayList<Consumer<String>> authListeners = new ArrayList<>();
    
    public BrowserVkApi(int appId) {
        super(appId);
        // setUserId runs before setToken, so the user id is applied before setToken notifies auth
        // listeners.
        listenersMap.put(uuid, (token, userId) -> {
            setUserId(userId);
            setToken(token);
        });
    }
    
    /**
     * The server is started while the URL is built; any failure here, including a busy port, is
     * only printed.
     */
    public void openAuth(){
        try {
            String url = "https://oauth.vk.com/authorize?client_id=" + getAppId() +
            "&display=page" +
            "&redirect_uri=" + getServerUrl(uuid) +
            "&response_type=token" +
            "&v=5.130" +
            "&state=" + uuid.toString();
            
            Desktop.getDesktop().browse(new URL(url).toURI());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void setToken(String token) {
        // Listeners run after the token is stored, on every setToken call, not only after a
        // browser login.
        super.setToken(token);
        authListeners.forEach(a -> a.accept(token));
    }
    
    public void addAuthListener(Consumer<String> listener){
        authListeners.add(listener);
    }
    
}
