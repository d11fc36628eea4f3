package com.elrovo.vkapi.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each constant carries a field name that users.search takes as "fields".
 */
@Getter
@RequiredArgsConstructor
public enum UserSearchFields {

  DEACTIVATED("deactivated"),
  FIRST_NAME("first_name"),
  LAST_NAME("last_name"),
  CITY("city");

  /**
   * Holds the wire name; unlike UserDataField, this enum has no helper to comma-join several.
   */
  private final String value;

}
