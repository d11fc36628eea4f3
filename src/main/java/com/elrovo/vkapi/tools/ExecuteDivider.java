/*
 * Cuts an array into slices of by × VkApi.MAX_EXECUTE_API_CALLS elements and passes each slice to
 * a callback. divide starts the chain, by sets the multiplier and run does the work.
 */
package com.elrovo.vkapi.tools;

import com.elrovo.vkapi.VkApi;

import java.util.Arrays;
import java.util.function.Consumer;

public class ExecuteDivider<T> {
    
    public static <A> ExecuteDivider<A> divide(A[] array){
        return new ExecuteDivider<>(array);
    }
    
    private int by = 1;
    private final T[] content;
    private ExecuteDivider(T[] content) {
        this.content = content;
    }
    
    public ExecuteDivider<T> by(int size){
        by = size;
        return this;
    }
    
    /**
     * Slices are taken from the end toward the start: with 10 elements and a step of 4 they are
     * [6,10), [2,6), then [0,2). An empty array calls the action zero times.
     */
    public void run(Consumer<T[]> action){
        int step = by * VkApi.MAX_EXECUTE_API_CALLS;
        for(int count = content.length; count > 0; count -= step){
            action.accept(Arrays.copyOfRange(content, Math.max(0, count - step), count));
        }
    }
    
}
