/*
 * Checks that the buddy and keyword wizard pages each add a ContentFilter to the rules profile
 * selected on the PopMarshallFrame singleton. Profile 4343's file is deleted, the frame's rules
 * profile id is set to it, and a listener that ignores every message serves as the view. Each page
 * is entered, given a value in its text field and its add button clicked; then the last sender or
 * body filter of the profile and the page's list model are checked.
 */
package com.dorvivex.spammarshall.popmarshall.panel;

import static org.junit.Assert.assertEquals;

import com.dorvivex.spammarshall.contract.GUIMessageListener;
import com.dorvivex.spammarshall.popmarshall.PopMarshallFrame;
import com.dorvivex.spammarshall.rulesengine.ContentFilter;
import com.dorvivex.spammarshall.rulesengine.REProfileManager;
import com.dorvivex.spammarshall.rulesengine.RulesProfile;

import java.io.File;

import org.junit.Test;

public class WizardPanelsTest {

  @Test
  public void buddyAndKeywordPagesAddTheirFiltersToTheProfile() throws Exception {
    // Removes any saved profile file so no filters from earlier runs are in the lists the
    // assertions read.
    new File("config/Profile_4343.xml").delete();
    PopMarshallFrame.getInstance().setRulesProfileId(4343);
    GUIMessageListener view = new GUIMessageListener() {
      public void showMessage(String message) {
      }
      public void helpMessage(String message) {
      }
      public void showError(String message) {
      }
    };
    RulesProfile profile = REProfileManager.getInstance().getProfile(4343);

    BuddyPanel buddies = new BuddyPanel(view);
    buddies.entering(true);
    buddies.txtNewBuddy.setText("friend@example.org");
    buddies.btnAddNew.doClick();
    ContentFilter buddy = (ContentFilter) profile.getSenderFilters().lastElement();
    // A buddy is expected with weight -1000 and origin 3, and the list model then holds exactly
    // one entry.
    assertEquals("friend@example.org -1000 3", buddy.getValue() + " " + buddy.getWeight() + " " + buddy.getOrigin());
    assertEquals(1, buddies.buddyListModel.getSize());

    KeywordPanel keywords = new KeywordPanel(view);
    keywords.entering(true);
    keywords.txtNewKeyword.setText("invoice");
    keywords.btnAddNew.doClick();
    ContentFilter keyword = (ContentFilter) profile.getBodyFilters().lastElement();
    // A keyword gets weight -250 with the same origin 3 as a buddy.
    assertEquals("invoice -250 3", keyword.getValue() + " " + keyword.getWeight() + " " + keyword.getOrigin());
    assertEquals(1, keywords.keywordListModel.getSize());
  }
}
