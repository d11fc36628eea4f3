/*
 * Member filters whose sent text, upper-cased, must match the constant name.
 */
package com.elrovo.vkapi.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MemberFilterType {

  FRIENDS("friends"),
  UNSURE("unsure"),
  MANAGERS("managers");

  private final String value;

}
