/*
 * Lists the group fields the library can request. toString joins the values of the given constants
 * with commas, in argument order, so (ID, NAME) gives "id,name".
 */
package com.elrovo.vkapi.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each constant carries the field name that groups.getById takes and returns.
 */
@Getter
@RequiredArgsConstructor
public enum GroupFields {

  ID("id"),
  NAME("name"),
  MEMBERS_COUNT("members_count"),
  PHOTO_50("photo_50"),
  PHOTO_100("photo_100"),
  PHOTO_200("photo_200");

  private final String value;

  public static String toString(GroupFields... fields) {
    return Arrays.stream(fields).map(GroupFields::getValue).collect(Collectors.joining(","));
  }

}
