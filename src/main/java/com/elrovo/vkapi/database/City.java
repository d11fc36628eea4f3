package com.elrovo.vkapi.database;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One entry of database.getCities; area and region are empty when the reply has none.
 */
@Getter
@RequiredArgsConstructor
public class City {

  /**
   * Field order fixes the constructor's argument order: id, title, area, region.
   */
  private final long id;
  private final String title;
  private final String area;
  private final String region;

}
