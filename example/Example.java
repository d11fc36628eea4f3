/*
 * Starts the local VkApiStub server from stubs/vk.json and points the static VkApiRequest.url at
 * its address, so every later call goes to it. It then signs in as user 1 and prints that user's
 * name, one group with its formatted member count and member names, and the cities that match
 * "Mo". Finally it stops the server.
 */
import com.elrovo.vkapi.VkApi;
import com.elrovo.vkapi.VkApiRequest;
import com.elrovo.vkapi.database.City;
import com.elrovo.vkapi.groups.Group;
import com.elrovo.vkapi.login.UserVkApi;

import java.nio.file.Path;

import vk.VkApiStub;

/**
 * Signs in with a ready token and prints what the library gives back from the VK API stand-in.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        VkApiStub stub = VkApiStub.start(Path.of("stubs/vk.json"));
        VkApiRequest.url = stub.getUrl();

        VkApi api = new UserVkApi(1, "token-ivan");
        System.out.println("Signed in as " + api.Users.get().getName());

        Group group = api.Groups.get("javadev");
        System.out.println(group.getName() + ": " + group.getFormattedMemberCountString());
        System.out.println("Members: " + group.getMembers().getDisplayNames().values());

        // With true as the last argument, findsCities in JobsTest shows that cities not flagged
        // important are returned as well, so two cities print here.
        for(City city : api.DataBase.getCities("Mo", 1, 10, true)) {
            System.out.println("City " + city.getId() + ": " + city.getTitle() + " " + city.getRegion());
        }
        stub.stop();
    }
}
