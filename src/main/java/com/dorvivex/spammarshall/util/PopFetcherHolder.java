/*
 * Plain holder for one POP fetch setup: server, port, user, password, recipient and a count, each
 * read and written through a getter and setter with no checks. The string fields start empty, and
 * the count and the port start at zero.
 */
package com.dorvivex.spammarshall.util;

public class PopFetcherHolder {
  private int popFetchCount;
  private int popFetchPop3Port;
  private String popFetchPopServer = "";
  private String popFetchPwd;
  private String popFetchRecipient;
  private String popFetchUser = "";

  /**
   * Together with the field initializers, this makes every string field non-null when an object is
   * created.
   */
  public PopFetcherHolder() {
    popFetchPwd = "";
    popFetchRecipient = "";
    popFetchCount = 0;
  }

  public int getPopFetchCount() {
    return popFetchCount;
  }

  public int getPopFetchPop3Port() {
    return popFetchPop3Port;
  }

  public String getPopFetchPopServer() {
    return popFetchPopServer;
  }

  public String getPopFetchPwd() {
    return popFetchPwd;
  }

  public String getPopFetchRecipient() {
    return popFetchRecipient;
  }

  public String getPopFetchUser() {
    return popFetchUser;
  }

  public void setPopFetchCount(int popFetchCount) {
    this.popFetchCount = popFetchCount;
  }

  public void setPopFetchPop3Port(int popFetchPop3Port) {
    this.popFetchPop3Port = popFetchPop3Port;
  }

  public void setPopFetchPopServer(String popFetchPopServer) {
    this.popFetchPopServer = popFetchPopServer;
  }

  public void setPopFetchPwd(String popFetchPwd) {
    this.popFetchPwd = popFetchPwd;
  }

  public void setPopFetchRecipient(String popFetchRecipient) {
    this.popFetchRecipient = popFetchRecipient;
  }

  public void setPopFetchUser(String popFetchUser) {
    this.popFetchUser = popFetchUser;
  }
}
