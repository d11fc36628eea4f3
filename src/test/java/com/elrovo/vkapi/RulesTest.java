/*
 * Checks, without a server, the helpers that the network jobs rest on: how ids are split into
 * batches, how parameter objects expose only what was set, and how a member count is written with
 * Russian plural forms.
 */
package com.elrovo.vkapi;

import com.elrovo.vkapi.enums.GroupFields;
import com.elrovo.vkapi.enums.MemberFilterType;
import com.elrovo.vkapi.enums.MembersSortType;
import com.elrovo.vkapi.groups.Group;
import com.elrovo.vkapi.groups.GroupMembersParameters;
import com.elrovo.vkapi.tools.ExecuteDivider;
import com.elrovo.vkapi.tools.ExecuteTools;
import com.elrovo.vkapi.users.UserSearchParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules that the jobs rest on, without the network.
 */
class RulesTest {

    @Test
    void batchesCoverEveryIdOnce() {
        String[] ids = {"a", "b", "c", "d", "e"};
        // splitArray joins ids with commas and separates batches with '*'. Each batch holds at
        // most 2 ids, and joining all batches gives back the ids in their original order.
        String split = ExecuteTools.splitArray(ids, 2);
        assertTrue(Arrays.stream(split.split("\\*")).allMatch(piece -> piece.split(",").length <= 2));
        assertEquals(List.of(ids), List.of(split.replace('*', ',').split(",")));

        Integer[] numbers = IntStream.range(0, 60).boxed().toArray(Integer[]::new);
        List<Integer> covered = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        // Each chunk is inserted at the front of covered, so the final check holds only if chunks
        // are taken from the end of the array: 35–59 first, then 10–34, then 0–9, with sizes 25,
        // 25 and 10.
        ExecuteDivider.divide(numbers).by(1).run(chunk -> {
            sizes.add(chunk.length);
            covered.addAll(0, Arrays.asList(chunk));
        });
        assertEquals(List.of(25, 25, 10), sizes);
        assertEquals(Arrays.asList(numbers), covered);
    }

    @Test
    void parametersShowOnlyWhatIsSet() throws CloneNotSupportedException {
        UserSearchParameters search = UserSearchParameters.create();
        assertTrue(search.entrySet().isEmpty());
        assertEquals("{}", search.toString());
        assertEquals("{\"count\":\"5\"}", search.setCount(5).toString());
        // clone gives an independent copy: setting count 9 on it leaves the original at 5. Values
        // are shown as strings.
        assertEquals("{\"count\":\"9\"}", ((UserSearchParameters) search.clone()).setCount(9).toString());
        assertEquals("{\"count\":\"5\"}", search.toString());

        GroupMembersParameters members = GroupMembersParameters.create();
        // Unset sort and filter are null, offset is 0 and fields is an empty string.
        assertNull(members.getSort());
        assertNull(members.getFilter());
        assertEquals(0, members.getOffset());
        assertEquals("", members.getFields());
        members.setSort(MembersSortType.TIME_DESC).setFilter(MemberFilterType.MANAGERS).setFields(GroupFields.ID, GroupFields.NAME);
        assertEquals(MembersSortType.TIME_DESC, members.getSort());
        assertEquals(MemberFilterType.MANAGERS, members.getFilter());
        assertEquals("id,name", members.getFields());
    }

    private static String formatted(String count) {
        // An anonymous Group with no api returns the given count for any field, so formatting is
        // tested without a request.
        return new Group(null, "1") {
            @Override
            public String getData(GroupFields field) {
                return count;
            }
        }.getFormattedMemberCountString();
    }

    @Test
    void formatsMemberCount() {
        // Digits are grouped in threes with spaces. The noun follows the last digits: 1 gives
        // подписчик, 1022 ends in 2 and gives подписчика, and 11 and 112 end in 11 or 12 and give
        // подписчиков.
        assertEquals("1 234 567 подписчиков", formatted("1234567"));
        assertEquals("123 456 подписчиков", formatted("123456"));
        assertEquals("1 подписчик", formatted("1"));
        assertEquals("1 022 подписчика", formatted("1022"));
        assertEquals("11 подписчиков", formatted("11"));
        assertEquals("112 подписчиков", formatted("112"));
    }
}
