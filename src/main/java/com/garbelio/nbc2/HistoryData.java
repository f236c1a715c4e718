/*
 * Pairs a saved password string with its datetime text for one history row.
 */
package com.garbelio.nbc2;

public class HistoryData {
  public String password;
  public String datetime;

  public HistoryData(String password, String dt) {
    this.password = password;
    this.datetime = dt;
  }
}
