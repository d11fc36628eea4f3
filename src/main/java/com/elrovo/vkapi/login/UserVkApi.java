/*
 * Builds a VkApi from an application id and an existing access token.
 */
package com.elrovo.vkapi.login;

import com.elrovo.vkapi.VkApi;

public class UserVkApi extends VkApi {
    
    
    public UserVkApi(long appId, String token) {
        super(appId, token);
    }
    
}
