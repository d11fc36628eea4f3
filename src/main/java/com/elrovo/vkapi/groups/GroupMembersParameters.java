/*
 * Holds options for listing group members, built through the static factories and chainable
 * setters and read back by Group.getMembers. Setters store strings with put, so only values set
 * explicitly go into a request; the getters parse them back into numbers and enum constants.
 */
package com.elrovo.vkapi.groups;

import com.elrovo.vkapi.ApiParameters;
import com.elrovo.vkapi.enums.GroupFields;
import com.elrovo.vkapi.enums.MemberFilterType;
import com.elrovo.vkapi.enums.MembersSortType;

public class GroupMembersParameters extends ApiParameters {

    /**
     * Marker count meaning every member; getMembers then asks for the total first.
     */
    public static final int ALL_MEMBERS = -2;

    public static GroupMembersParameters create() {
        return new GroupMembersParameters();
    }

    public static GroupMembersParameters all() {
        return new GroupMembersParameters().setCount(ALL_MEMBERS);
    }

    public static GroupMembersParameters get(int count) {
        return new GroupMembersParameters().setCount(count);
    }

    /**
     * Declares defaults so that get on these keys never throws; unset fields and filter read back
     * as the empty string.
     */
    public GroupMembersParameters() {
        addVariable("sort", MembersSortType.ID_ASC.getValue());
        addVariable("offset", 0);
        addVariable("count", 1000);
        addVariable("sort", null);
        addVariable("filter", null);
        addVariable("fields", null);
    }

    public GroupMembersParameters setSort(MembersSortType sort) {
        put("sort", sort.getValue());
        return this;
    }

    public GroupMembersParameters setOffset(int offset) {
        put("offset", offset);
        return this;
    }

    public GroupMembersParameters setFields(GroupFields... fields) {
        StringBuilder builder = new StringBuilder();
        for(GroupFields field : fields) {
            builder.append(field.getValue()).append(",");
        }
        // Needs at least one field: with none, the cut to length minus one throws
        // StringIndexOutOfBoundsException.
        put("fields", builder.substring(0, builder.length() - 1));
        return this;
    }

    public GroupMembersParameters setCount(int count) {
        put("count", count);
        return this;
    }

    public GroupMembersParameters setFilter(MemberFilterType type) {
        put("filter", type.getValue());
        return this;
    }

    public int getCount() {
        return Integer.parseInt(get("count"));
    }

    public MembersSortType getSort() {
        // Returns only an explicitly set sort; the stored text is upper-cased to find the
        // constant, so each sort value must upper-case to its constant's name.
        if(contains("sort")) {
            return MembersSortType.valueOf(get("sort", getDefault("sort")).toUpperCase());
        }
        return null;
    }

    public int getOffset() {
        return Integer.parseInt(get("offset"));
    }

    public String getFields() {
        return get("fields");
    }

    public MemberFilterType getFilter() {
        if(contains("filter")) {
            return MemberFilterType.valueOf(get("filter", getDefault("filter")).toUpperCase());
        }
        return null;
    }

}
