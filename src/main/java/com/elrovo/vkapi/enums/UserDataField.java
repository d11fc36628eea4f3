package com.elrovo.vkapi.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each constant carries the field name that users.get takes and returns.
 */
@Getter
@RequiredArgsConstructor
public enum UserDataField {

  DEACTIVATED("deactivated"),
  FIRST_NAME("first_name"),
  LAST_NAME("last_name"),
  CITY("city");

  private final String value;

  /**
   * Joins the wire names with commas, e.g. (FIRST_NAME, CITY) gives "first_name,city"; no fields
   * give "".
   */
  public static String toString(UserDataField... fields) {
    return Arrays.stream(fields).map(UserDataField::getValue).collect(Collectors.joining(","));
  }

}
