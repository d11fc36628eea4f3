package com.elrovo.vkapi.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each constant carries the string sent as the sort parameter; getSort maps it back by
 * upper-casing it.
 */
@Getter
@RequiredArgsConstructor
public enum MembersSortType {

  ID_ASC("id_asc"),
  ID_DESC("id_desc"),
  TIME_ASC("time_asc"),
  TIME_DESC("time_desc");

  /**
   * Each value must be its constant's name lower-cased, since getSort maps back by upper-casing.
   */
  private final String value;

}
