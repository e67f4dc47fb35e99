/*
 * Checks ParseUserTable, which turns typed rows into a stored matrix (rows separated by line
 * feeds, cells by semicolons). It also checks the table form of ReprintValue, which turns the
 * stored matrix back into editable text. Empty cells, names and rows of unequal length are errors,
 * and empty text stays empty.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** ParseUserTable and the table context of ReprintValue (truncateError false). */
public class TableTest extends EngineTestBase {
	String table(String value, int prec, boolean narrow) {
		return engine.ReprintValue(value, 100, prec, -1, -1, -1, -1, -1, -1, -1, -1, -1, narrow, false);
	}

	@Test
	public void columnRules() {
		assertEquals("[[1];[2]]", engine.ParseUserTable("1\n2", 1));
		assertTrue(engine.isError(engine.ParseUserTable("1;2", 1)));
		assertTrue(engine.isError(engine.ParseUserTable("1\n2", 4)));
		assertEquals("[[1];[2]]", engine.ParseUserTable("1\n2", 3));
		assertTrue(engine.isError(engine.ParseUserTable("1;2\n3", 0)));
		assertTrue(engine.isError(engine.ParseUserTable("1;;2", 0)));
		assertTrue(engine.isError(engine.ParseUserTable("1;\n2", 0)));
		assertTrue(engine.isError(engine.ParseUserTable("1;x", 0)));
		assertEquals("", engine.ParseUserTable("", 2));
	}

	@Test
	public void storedTableRoundTripsThroughTheDialog() {
		String stored = engine.ParseUserTable("1,234.5;-2\n3;4\n", 2);
		assertEquals("[[1234.5;-2];[3;4]]", stored);
		// Reprinting with narrow true and precision 1 gives text that parses back to the same
		// stored matrix. With narrow false and precision 4, every cell is padded to two decimals.
		assertEquals("1,234.5;-2\n3;4", table(stored, 1, true));
		assertEquals(stored, engine.ParseUserTable(table(stored, 1, true), 2));
		assertEquals("1,234.50;-2.00\n3.00;4.00", table(stored, 4, false));
		assertEquals("[1;2]", engine.ParseUserTable("1;2", 0));
	}

	@Test
	public void templateDefaultWithBlanksBetweenRows() {
		assertEquals("120\n96.5", table("120 96.5", 1, true));
		assertEquals("[[120];[96.5]]", engine.Solve("rooms::x::rooms=120 96.5", 0, 0, false));
		assertEquals("1\n2", table("{1;2}", 1, true));
		assertEquals("[[1;2];[3;4]]", show("[[1;2];[3;4]]"));
		assertEquals("1 2", show("1 2"));
	}
}
