/*
 * Keeps an ordered, serializable list of User entries and looks them up by email, matching
 * case-insensitively and stopping at the first match. addUser and the email-based delete are
 * synchronized on this holder.
 */
package com.dorvivex.spammarshall.rulesengine.reports;

import java.io.Serializable;
import java.util.ArrayList;

public class Holder
                implements Serializable
{
  static final long serialVersionUID = -7701317753109483512L;
  protected ArrayList users = new ArrayList();

  public synchronized void addUser(User user)
  {
    // No duplicate check is made, so the same email can be added twice and lookups return the
    // earlier entry.
    this.users.add(user);
  }

  public synchronized void deleteUser(String email)
  {
    int index = findUserIndex(email);
    if (index == -1) {
      return;
    }
    this.users.remove(index);
  }

  public void deleteUser(int index)
  {
    this.users.remove(index);
  }

  // Returns the index of the user with the given email (case-insensitive), or -1.
  private int findUserIndex(String email)
  {
    int index = -1;
    for (int count = 0; count < this.users.size(); count++)
    {
      User temp = (User)this.users.get(count);
      if (temp.getEmail().equalsIgnoreCase(email))
      {
        index = count;
        break;
      }
    }
    return index;
  }

  public User getUser(String email)
  {
    int index = findUserIndex(email);
    if (index == -1) {
      return null;
    }
    return (User)this.users.get(index);
  }

  public String getUserId(int index)
  {
    return ((User)this.users.get(index)).getEmail();
  }

  public ArrayList getUsers()
  {
    // Returns the internal list itself, so changes made through it alter this holder.
    return this.users;
  }

  public boolean isUserExist(String email)
  {
    int index = findUserIndex(email);
    if (index > -1) {
      return true;
    }
    return false;
  }

  public int usersCount()
  {
    return this.users.size();
  }
}
