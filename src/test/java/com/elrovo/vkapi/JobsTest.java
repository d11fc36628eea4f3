/*
 * Runs each public job of the library end to end against a VkApiStub server built from
 * stubs/vk.json. All tests share one api signed in as user 1, and @BeforeAll redirects the static
 * VkApiRequest.url to the server before any test runs. Because url and debug are static and shared
 * by every test, the tests that change them restore them in finally blocks. The expected values
 * are what the stub computes from its data file.
 */
package com.elrovo.vkapi;

import com.elrovo.vkapi.database.City;
import com.elrovo.vkapi.enums.GroupFields;
import com.elrovo.vkapi.enums.MemberFilterType;
import com.elrovo.vkapi.enums.MembersSortType;
import com.elrovo.vkapi.enums.UserDataField;
import com.elrovo.vkapi.enums.UserSearchFields;
import com.elrovo.vkapi.groups.Group;
import com.elrovo.vkapi.groups.GroupMembersParameters;
import com.elrovo.vkapi.groups.Groups;
import com.elrovo.vkapi.login.BrowserVkApi;
import com.elrovo.vkapi.login.UserVkApi;
import com.elrovo.vkapi.users.User;
import com.elrovo.vkapi.users.UserSearchParameters;
import com.elrovo.vkapi.users.Users;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vk.VkApiStub;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One test for each job of the library, run against the VK API stand-in.
 */
class JobsTest {

    private static VkApiStub stub;
    /**
     * Initialized when the class loads, which is before startStub sets the url.
     */
    private static final VkApi api = new UserVkApi(1, "token-ivan");

    @BeforeAll
    static void startStub() throws IOException {
        // The server binds to a free port, so its URL is known only after it starts. Setting it
        // here means every request made after this point goes to the server.
        stub = VkApiStub.start(Path.of("stubs/vk.json"));
        VkApiRequest.url = stub.getUrl();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * A TreeSet sorts the ids as strings and drops duplicates, so assertions that use it ignore
     * both order and repeats.
     */
    private static Set<String> sorted(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    void signsInWithReadyToken() {
        User me = api.Users.get();
        assertEquals("1", me.getId());
        assertEquals("Ivan", me.getName());
        // The message is compared exactly, so changing that text in the library breaks this test.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> new UserVkApi(1, "").Users.get());
        assertEquals("Token is not initialized", refused.getMessage());
    }

    @Test
    void signsInThroughBrowser() throws Exception {
        BrowserVkApi browser = new BrowserVkApi(7);
        List<String> heard = new ArrayList<>();
        browser.addAuthListener(heard::add);
        // The first openAuth runs while port 3001 is already taken and must return without
        // throwing. By the time the requests below are sent, a server must answer on 3001.
        try(ServerSocket busy = new ServerSocket(3001, 0, InetAddress.getByName("127.0.0.1"))) {
            browser.openAuth();
        }
        browser.openAuth();

        HttpClient client = HttpClient.newHttpClient();
        // A first request with no query gets a page whose script reloads with the URL fragment
        // moved into the query string. The fragment is needed because browsers never send it to
        // the server.
        String flush = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:3001/")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(flush.contains("location.replace(\"/?\" + location.hash.substring(1))"));

        // The redirect carries the value of the private uuid field as its state, read by
        // reflection. Renaming that field breaks this test.
        Field uuid = BrowserVkApi.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        URI redirect = URI.create("http://127.0.0.1:3001/?access_token=T&expires_in=0&user_id=42&state=" + uuid.get(browser));
        String last = client.send(HttpRequest.newBuilder(redirect).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(last.contains("Sign-in is complete"));
        // A completed redirect sets the token and the user id, and hands the token exactly once to
        // the listener added earlier.
        assertEquals("T", browser.getToken());
        assertEquals(42, browser.getUserId());
        assertEquals(List.of("T"), heard);

        // Polls every 20 ms for up to two seconds. A refused connection means the server on 3001
        // has shut down after sign-in, and the test passes; if connections keep succeeding, the
        // test fails.
        for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try(Socket ignored = new Socket("127.0.0.1", 3001)) {
                continue;
            } catch (IOException stopped) {
                return;
            }
        }
        fail("the local server still runs with no sign-in pending");
    }

    @Test
    void callsAnyMethod() throws IOException {
        VkApiRequest request = VkApiRequest.create("groups.getMembers").set("group_id", "javadev")
                .addParameters(GroupMembersParameters.get(2).setSort(MembersSortType.TIME_ASC));
        // The same request runs once with the shared api and once with a raw token string. With
        // TIME_ASC and a page of 2, the items are 3 then 1, while count is the total of 5 members,
        // not the page size.
        assertEquals("[3,1]", request.execute(api).getJSONObject("response").getJSONArray("items").toString());
        assertEquals(5, request.execute("token-maria").getJSONObject("response").getInt("count"));
        assertTrue(request.toString().startsWith(stub.getUrl() + "groups.getMembers?"));
        // toString writes the placeholder TOKEN instead of either token used above.
        assertTrue(request.toString().contains("access_token=TOKEN&"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With debug on, execute prints the reply to System.out in indented JSON, hence the space
        // after the colon. The finally block restores both static changes even if the call throws.
        VkApiRequest.debug = true;
        System.setOut(new PrintStream(printed));
        try {
            VkApiRequest.create("users.get").set("user_ids", "ivan").execute(api);
        } finally {
            System.setOut(out);
            VkApiRequest.debug = false;
        }
        assertTrue(printed.toString().contains("\"first_name\": \"Ivan\""));
    }

    @Test
    void runsCode() {
        // [1] + [2, 3] concatenates into a three-element array, so length + 10 gives 13.
        // executeStr returns the raw reply text instead of a parsed object.
        assertEquals(13, api.execute("var a = [1] + [2, 3]; return a.length + 10;").getInt("response"));
        assertEquals("{\"response\":\"Ivan\"}", api.executeStr("return API.users.get({\"user_ids\":\"1\"})[0].first_name;"));
        String url = VkApiRequest.url;
        // Nothing is expected to listen on loopback port 1, so the request fails and execute gives
        // null instead of throwing. The url is restored in finally so later tests still reach the
        // server.
        VkApiRequest.url = "http://127.0.0.1:1/method/";
        try {
            assertNull(api.execute("return 1;"));
        } finally {
            VkApiRequest.url = url;
        }
    }

    @Test
    void letsAtMostThreeCallsInASecond() {
        long start = System.currentTimeMillis();
        // Four calls must take over one second, because with at most three calls per second the
        // fourth has to wait.
        for(int i = 0; i < 4; i++) {
            api.executeStr("return 0;");
        }
        assertTrue(System.currentTimeMillis() - start > 1000);
    }

    @Test
    void findsCities() {
        City[] important = api.DataBase.getCities("Mo", 1, 10, false);
        assertEquals(1, important.length);
        assertEquals("Moscow", important[0].getTitle());
        // The stub leaves out a region the data does not have, and City then holds an empty
        // string, not null.
        assertEquals("", important[0].getRegion());

        City[] all = api.DataBase.getCities("Mo", 1, 10, true);
        assertEquals(2, all.length);
        assertEquals(3, all[1].getId());
        assertEquals("Mozhaysky district", all[1].getArea());
        assertEquals("Moscow Oblast", all[1].getRegion());
    }

    @Test
    void describesOneGroup() {
        Group group = api.Groups.get("javadev");
        assertEquals("Java developers", group.getName());
        assertEquals("10", group.getNumberIds().getId());
        assertEquals(5, group.getMembersCount());
        // The noun form depends on the count: 5 gives подписчиков. RulesTest covers the other
        // forms.
        assertEquals("5 подписчиков", group.getFormattedMemberCountString());
        // Icons are loaded from the /photo/ URLs that the server hands out. The image there is a
        // square whose side is the number in the file name, so the sizes are 50, 100 and 200.
        assertEquals(50, group.getIcon50().getWidth());
        assertEquals(100, group.getIcon100().getWidth());
        assertEquals(200, group.getIcon200().getHeight());
        assertEquals(Map.of(GroupFields.ID, "10", GroupFields.PHOTO_50, stub.getUrl().replace("method", "photo") + "50.png"),
                group.getData(GroupFields.ID, GroupFields.PHOTO_50));
        // cacheData returns the same Group, so calls on it can be chained.
        assertSame(group, group.cacheData(GroupFields.NAME));
    }

    @Test
    void listsGroupMembers() {
        Group group = api.Groups.get("javadev");
        // Without parameters every member id is returned, in an order this test does not check.
        assertEquals(sorted("1", "2", "3", "4", "6"), sorted(group.getMembers().getIds()));
        assertArrayEquals(new String[]{"3", "1"}, group.getMembers(GroupMembersParameters.get(2).setSort(MembersSortType.TIME_ASC)).getIds());
        // ID_DESC orders the ids 6, 4, 3, 2, 1. Offset 1 skips 6, and a page of 2 then gives 4 and
        // 3.
        assertArrayEquals(new String[]{"4", "3"}, group.getMembers(GroupMembersParameters.get(2).setOffset(1).setSort(MembersSortType.ID_DESC).setFields(GroupFields.NAME)).getIds());
        // FRIENDS keeps only members who are friends of user 1, which here are 2 and 3.
        assertArrayEquals(new String[]{"2", "3"}, group.getMembers(GroupMembersParameters.all().setFilter(MemberFilterType.FRIENDS)).getIds());
        // A closed group answers error 15 from the server, and the library turns that into a count
        // of 0 instead of an exception.
        assertEquals(0, api.Groups.get("closedclub").getMembers().getCount());
    }

    @Test
    void describesManyGroups() {
        Groups groups = api.Groups.get(List.of("javadev", "11", "closedclub"));
        // Groups can be asked by screen name or by numeric id. getData keys its map by numeric id,
        // while getGroups and toString keep the ids as given and in their order.
        assertEquals(Set.of("10", "11", "12"), groups.getData(GroupFields.NAME).keySet());
        assertEquals("Moscow news", groups.getData(GroupFields.NAME, GroupFields.MEMBERS_COUNT).get("11").get(GroupFields.NAME));
        assertEquals(sorted("10", "11", "12"), sorted(groups.getNumberIds().getIds()));
        assertEquals("closedclub", groups.getGroups()[2].getId());
        assertTrue(groups.contains("javadev"));
        assertEquals(3, api.Groups.get("10", "11", "12").getCount());
        assertEquals("Groups(count:3,examples:\"javadev,11,closedclub\")", groups.toString());
    }

    @Test
    void searchesGroups() {
        assertEquals(sorted("10", "13"), sorted(api.Groups.search("java", 10).getIds()));
    }

    @Test
    void describesOneUser() {
        User maria = api.Users.get("2");
        assertEquals("Maria", maria.getName());
        assertEquals("Ivanova", maria.getLastName());
        // Both sides go through JSONObject.toString, so the key order matches regardless of the
        // map type getCity returns.
        assertEquals(new JSONObject("{\"id\":2,\"title\":\"Saint Petersburg\"}").toString(), new JSONObject(maria.getCity()).toString());
        assertNull(maria.getData(UserDataField.DEACTIVATED));
        assertArrayEquals(new String[]{"12"}, maria.getGroups(1, 1).getIds());
        assertEquals(2, maria.getGroupsCount());
        // An unknown user id gives a User with a null name, not an exception.
        assertNull(api.Users.get("99").getName());
    }

    @Test
    void describesManyUsers() {
        Users users = api.Users.get("1", "4", "5");
        // User 5 has the name DELETED, and getAlive leaves that user out.
        assertEquals(Map.of("1", "Ivan", "4", "Anna", "5", "DELETED"), users.getNames());
        assertEquals("Anna Smirnova", users.getDisplayNames().get("4"));
        assertNull(users.getCities().get("4"));
        assertEquals("Moscow", users.getCitiesNames().get("1"));
        assertEquals(sorted("1", "4"), sorted(users.getAlive().getIds()));
        assertEquals("5", users.getUsers()[2].getId());
        assertEquals("Users(count:3,examples:\"1,4,5\")", users.toString());

        Users others = api.Users.get(List.of("4", "6", "1"));
        // intersect keeps the order of the left set, so the result is 4 then 1.
        assertArrayEquals(new String[]{"4", "1"}, users.intersect(others).getIds());
        List<Integer> progress = new ArrayList<>();
        assertArrayEquals(new String[]{"4", "1"}, users.intersect(others, progress::add).getIds());
        // The listener receives six reports of i * 100 / 6, truncated, for i from 0 to 5. 100 is
        // never reported.
        assertEquals(List.of(0, 16, 33, 50, 66, 83), progress);
        users.combine(others);
        // combine changes users in place. The check goes through sorted, which also hides
        // duplicates.
        assertEquals(sorted("1", "4", "5", "6"), sorted(users.getIds()));
    }

    @Test
    void searchesUsers() {
        Users found = api.Users.search(UserSearchParameters.create().setSearchText("petrov").setSex(1).setFields(UserSearchFields.CITY));
        assertArrayEquals(new String[]{"6"}, found.getIds());
    }
}
