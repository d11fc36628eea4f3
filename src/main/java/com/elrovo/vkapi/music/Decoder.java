/*
 * Declares an empty public class in the music package with no fields or methods.
 */
package com.elrovo.vkapi.music;

public class Decoder {
    
}
