/*
 * Turns a string array into groups of at most size elements, each joined with ",", with the groups
 * joined by "*".
 */
package com.elrovo.vkapi.tools;

import java.util.ArrayList;
import java.util.Arrays;

public class ExecuteTools {
    
    /**
     * Mirroring before and after slicing keeps the original order and leaves the short group last:
     * [a,b,c,d,e] with size 2 gives "a,b*c,d*e".
     */
    public static String splitArray(String[] array, int size){
        array = mirror(array);
        ArrayList<String> arrays = new ArrayList<>();
        for(int i = array.length; i > 0; i -= size) {
            String[] range = Arrays.copyOfRange(array, i - Math.min(size, i), i);
            range = mirror(range);
            arrays.add(String.join(",", range));
        }
        return String.join("*", arrays.toArray(new String[0]));
    }
    
    private static String[] mirror(String[] array){
        String[] new_array = new String[array.length];
        for(int i = 0; i < array.length; i++){
            new_array[array.length - i - 1] = array[i];
        }
        return new_array;
    }
    
}
