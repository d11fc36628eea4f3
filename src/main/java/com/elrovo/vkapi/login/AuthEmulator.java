/*
 * Declares an empty public class in the login package with no fields or methods.
 */
package com.elrovo.vkapi.login;

public class AuthEmulator {
    
}
