/*
 * Tests the DAO collections and row objects against a real database reached through JDBC. Each
 * test starts and ends by deleting every row with profile id 63 from the ten tables, so the tests
 * do not depend on their order or on earlier runs. One test inserts through each collection and
 * reads the row back, and one fetches nothing. Another looks up a missing primary key, and the
 * last posts a row built only from setters.
 */
package com.dorvivex.spammarshall.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The row objects and collections of db/ on the database rulestest that .ci/run creates on
 * 127.0.0.1:3306 from src/main/resources/sql/schema.sql. Every row here has profile id 63.
 */
public class DaoTest {

	/**
	 * Used as the profileid of every row the tests write and, through the where clauses, to find
	 * and remove those rows.
	 */
	static final Integer ID = new Integer(63);
	/**
	 * Every table these tests touch; deleteRows and the row counts in insertBeforeFetchAll walk
	 * this list.
	 */
	static final String[] TABLES = {"profile", "bodyfilter", "headerfilter", "senderfilter", "subjectfilter",
			"attachmentfilter", "customfilter", "rblserver", "blacklistedip", "whitelistedip"};
	Connection conn;

	@Before
	public void connect() throws Exception {
		conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/rulestest", "rulestest", "rulestest");
		// Clearing before the test as well as after keeps rows left by an aborted run from
		// changing the counts.
		deleteRows();
	}

	@After
	public void close() throws Exception {
		deleteRows();
		conn.close();
	}

	void deleteRows() throws Exception {
		for (int i = 0; i < TABLES.length; i++) {
			// Table names come only from TABLES and are joined into the SQL, while the id is bound
			// as a parameter.
			PreparedStatement s = conn.prepareStatement("delete from " + TABLES[i] + " where profileid = ?");
			s.setInt(1, ID.intValue());
			s.executeUpdate();
			s.close();
		}
	}

	int count(String table) throws Exception {
		// An ungrouped count(*) returns exactly one row, so next() and then getInt(1) give the
		// number of rows for profile 63.
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + table + " where profileid = " + ID);
		rs.next();
		return rs.getInt(1);
	}

	/** A collection that was never fetched takes an insert: the row is stored and listed. */
	@Test
	public void insertBeforeFetchAll() throws Exception {
		DaoBodyfilterCollection body = new DaoBodyfilterCollection(conn);
		assertTrue(body.insert("casino", ID, new Integer(50), "0", "0", new Integer(1), null, new Integer(1)));
		DaoBlacklistedipCollection black = new DaoBlacklistedipCollection(conn);
		assertTrue(black.insert("10.9.8.7", ID, null, new Integer(3)));
		DaoCustomfilterCollection custom = new DaoCustomfilterCollection(conn);
		assertTrue(custom.insert("a.SizeFilter", ID, new Integer(25), "1", null, new Integer(1)));
		DaoSenderfilterCollection sender = new DaoSenderfilterCollection(conn);
		assertTrue(sender.insert("spam.example", ID, new Integer(60), "0", new Integer(3), null, new Integer(1)));
		DaoAttachmentfilterCollection attachment = new DaoAttachmentfilterCollection(conn);
		assertTrue(attachment.insert(".exe", ID, new Integer(80), "0", new Integer(3), null, new Integer(1)));
		DaoHeaderfilterCollection header = new DaoHeaderfilterCollection(conn);
		assertTrue(header.insert("undisclosed", ID, new Integer(30), "0", new Integer(1), new Integer(2), null, new Integer(1)));
		DaoSubjectfilterCollection subject = new DaoSubjectfilterCollection(conn);
		assertTrue(subject.insert("viagra", ID, new Integer(70), "0", new Integer(1), null, new Integer(1)));
		DaoWhitelistedipCollection white = new DaoWhitelistedipCollection(conn);
		assertTrue(white.insert("127.0.0.1", ID, null, new Integer(3)));
		DaoProfileCollection profile = new DaoProfileCollection(conn);
		assertTrue(profile.insert(ID, null, null, new Integer(70), new Integer(20), new Integer(10), new Integer(90), new Integer(45), new Integer(1)));

		// getData on a collection that was never fetched returns the row just inserted.
		assertEquals("casino", body.getData().getM_value());
		assertEquals("10.9.8.7", black.getData().getM_ipaddress());
		assertEquals("a.SizeFilter", custom.getData().getM_className());
		assertEquals("spam.example", sender.getData().getM_value());
		assertEquals(".exe", attachment.getData().getM_value());
		assertEquals("undisclosed", header.getData().getM_value());
		assertEquals("viagra", subject.getData().getM_value());
		assertEquals("127.0.0.1", white.getData().getM_ipaddress());
		assertEquals(ID, profile.getData().getM_profileid());
		for (int i = 0; i < TABLES.length; i++) {
			// rblserver is the only table with no insert above, so it alone must hold 0 rows; the
			// message names the table that failed.
			assertEquals(TABLES[i], TABLES[i].equals("rblserver") ? 0 : 1, count(TABLES[i]));
		}
	}

	/** A fetch that finds no rows leaves the cursor with no data, not an exception. */
	@Test
	public void emptyFetchHasNoData() throws Exception {
		String where = "profileid = " + ID;
		DaoBodyfilterCollection body = new DaoBodyfilterCollection(conn);
		DaoBlacklistedipCollection black = new DaoBlacklistedipCollection(conn);
		DaoSenderfilterCollection sender = new DaoSenderfilterCollection(conn);
		DaoAttachmentfilterCollection attachment = new DaoAttachmentfilterCollection(conn);
		DaoCustomfilterCollection custom = new DaoCustomfilterCollection(conn);
		DaoHeaderfilterCollection header = new DaoHeaderfilterCollection(conn);
		DaoSubjectfilterCollection subject = new DaoSubjectfilterCollection(conn);
		DaoWhitelistedipCollection white = new DaoWhitelistedipCollection(conn);
		DaoRblserverCollection rbl = new DaoRblserverCollection(conn);
		DaoProfileCollection profile = new DaoProfileCollection(conn);
		// Each fetchAll returns the number of rows it found, so the sum is 0 only if no table
		// holds a row for profile 63.
		assertEquals(0, body.fetchAll(where) + black.fetchAll(where) + sender.fetchAll(where) + attachment.fetchAll(where)
				+ custom.fetchAll(where) + header.fetchAll(where) + subject.fetchAll(where) + white.fetchAll(where)
				+ rbl.fetchAll(where) + profile.fetchAll(where));
		// first() still returns true on an empty result, and only getData shows there is nothing.
		assertTrue(body.first());
		assertNull(body.getData());
		assertNull(black.getData());
		assertNull(sender.getData());
		assertNull(attachment.getData());
		assertNull(custom.getData());
		assertNull(header.getData());
		assertNull(subject.getData());
		assertNull(white.getData());
		assertNull(rbl.getData());
		assertNull(profile.getData());
	}

	/** Looking up a profile id that has no row leaves the object not valid. */
	@Test
	public void fetchByPkMissIsNotValid() throws Exception {
		DaoProfile profile = new DaoProfile(conn);
		// A miss returns false and leaves isValid false.
		assertFalse(profile.fetchByPk(ID));
		assertFalse(profile.isValid());
	}

	/** post() of a sender filter filled by its setters, never loaded, runs without a crash. */
	@Test
	public void postOfSetterFilledSenderFilter() throws Exception {
		// Only value, profileid and weight are set, and the other fields stay at their defaults.
		DaoSenderfilter sender = new DaoSenderfilter(conn);
		sender.setM_value("spam.example");
		sender.setM_profileid(ID);
		sender.setM_weight(new Integer(60));
		// post reports success with true, and the row it writes is removed by the cleanup after
		// the test.
		assertTrue(sender.post());
	}
}
