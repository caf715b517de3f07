package com.dorvivex.spammarshall.rulesengine;

import com.dorvivex.spammarshall.util.ScheduledTask;
import com.dorvivex.spammarshall.util.ScheduledTaskManager;
import com.dorvivex.spammarshall.util.SpamMarshallConfig;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;

/**
 * This class contacts a server on the Internet to check whether or not donations are
 * accepted. Note, a null reply means donations are accepted which is why
 * isDonationAccepted() is initialized to true.
 *
 */
public class DonationPermissionChecker implements ScheduledTask {
	/**
	 * Stays true unless a reply arrives and is not "true". A null reply or a fetch error keeps the
	 * last value.
	 */
	private boolean						donationAccepted	= true;
	private static DonationPermissionChecker	instance				= null;

	private DonationPermissionChecker() {
		// With a positive donate setting, the check runs once, inside getInstance. Otherwise only
		// the scheduled runs check, and the flag stays true until the first one.
		if (SpamMarshallConfig.getInstance().getDonate() > 0) {
			checkPermission();
		} else {
			ScheduledTaskManager.getInstance().register(this);
		}
	}

	private void checkPermission() {
		try {
			String ans = TGlob.fetchUrl("http://www.vendor.example/updates/acceptDonations.txt");
			if (ans == null) {
				return;
			}
			// The reply is trimmed and compared ignoring case. Any other text, including an empty
			// one, turns acceptance off.
			donationAccepted = ans.trim().equalsIgnoreCase("true");
		} catch (SynametricsException e) {
		}
	}

	public static synchronized DonationPermissionChecker getInstance() {
		if (instance == null) {
			instance = new DonationPermissionChecker();
		}
		return instance;
	}

	public String getScheduledTaskName() {
		return "Donation Permission Checker";
	}

	public boolean isDonationAccepted() {
		return donationAccepted;
	}

	/** @see ScheduledTask.runScheduledTask */
	public void runScheduledTask(boolean terminating) {
		// No network call is made while the task manager is terminating.
		if (terminating) {
			return;
		}
		checkPermission();
	}
}
