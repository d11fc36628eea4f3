/*
 * Declares an empty public class with no fields or methods.
 */
package com.elrovo.vkapi;

public class NetClient {
}
