/*
 * Checks compile_template, which turns a template's line-based source into JSON text holding three
 * arrays: field rows, validation formulas and the remaining directives. Each field row is an
 * object with short keys, and several of them must read as integers. A bad line yields one "Syntax
 * error: line N: ..." text instead of JSON.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TemplateCompileTest {
	/**
	 * Only Separator and field lines become rows, so LOAN gives six; the comment, onEnter and
	 * validate lines are not rows.
	 */
	static final String LOAN = "# Loan payment\n"
		+ "Loan:Separator\n"
		+ "Loan amount:Number amount default:200000 decimals:2\n"
		+ "Interest rate %:Number rate default:6.5\n"
		+ "Years:Number years default:30\n"
		+ "Result:Separator\n"
		+ "Monthly payment:Number payment decimals:2 = payment = amount*(rate/1200)/(1-(1+rate/1200)^(-12*years))\n"
		+ "onEnter: amount, payment\n"
		+ "validate: if(rate<=0; \"Rate must be above 0\"; \"\")\n";
	static final String DAYS = "# Days between dates\n"
		+ "From:Date start\n"
		+ "To:Date end\n"
		+ "Day count:List calMode items:Actual;0;30/360;1 default:0\n"
		+ "Days:Number days decimals:0 readonly = ddays(start; end)\n";
	static final String CURRENCY = "US dollars:Number usd default:100 decimals:2 = eur/gv_EURpD\n"
		+ "Euros:Number eur decimals:2 chain:fee = usd*gv_EURpD\n"
		+ ":Number feepct hidden default:1.5\n"
		+ "Bank fee (euros):Number fee decimals:2 readonly nobutton = eur*feepct/100\n"
		+ "Rates of:Date ratedate readonly noemail = gv_CurrExRatesDate\n";
	/**
	 * Lines may end in CR LF, and the leading useUnits line is a directive rather than a field,
	 * which leaves five rows.
	 */
	static final String FLOOR = "useUnits\r\n"
		+ "Length:Number len mode:Measurement default:12'6\"\r\n"
		+ "Width:Number wid mode:Measurement default:10'\r\n"
		+ "Area:Number area mode:Measurement readonly = len*wid\r\n"
		+ "Other rooms ft^2:Table rooms columns:1 default:\"120 96.5\"\r\n"
		+ "All rooms ft^2:Number total decimals:1 readonly = sumCol(rooms)\r\n";
	static final String BILL = "Restaurant:String place noclear noemail\n"
		+ "Bill:Number bill default:80 decimals:2\n"
		+ "Service:List tip items:\"Very good;20;Good;15;Poor;10\" default:15\n"
		+ "People:Number people default:2 decimals:0\n"
		+ "Each pays:Number each decimals:2 readonly = bill*(1+tip/100)/people\n"
		+ "Rule:Equation rule readonly default:\"each = bill × (1 + tip %) ÷ people\"\n"
		+ "validate: if(people<1; \"At least one person\"; \"\")\n";

	static String compile(String src) {
		return Engine.getInstance().compile_template(src);
	}

	// Every example parses the way TemplateData reads it: three arrays, integer fields, even List items.
	@Test
	public void examplesCompile() throws Exception {
		String[] srcs = { LOAN, DAYS, CURRENCY, FLOOR, BILL };
		int[] rows = { 6, 4, 5, 5, 6 };
		for (int i = 0; i < srcs.length; i++) {
			JSONArray all = new JSONArray(compile(srcs[i])), items = all.getJSONArray(0);
			assertEquals(rows[i], items.length());
			// getJSONArray throws when the element is missing or is not an array, so these bare
			// calls check that all three arrays are there.
			all.getJSONArray(1);
			all.getJSONArray(2);
			for (int r = 0; r < items.length(); r++) {
				JSONObject row = items.getJSONObject(r);
				for (String k : new String[] { "ed", "st", "nc", "sc", "noc", "noe" })
					Integer.parseInt(row.getString(k));
				// List items alternate label and value, so their count must be even;
				// Actual;0;30/360;1 has four.
				if (row.getString("ct").equals("List"))
					assertEquals(0, row.getString("li").split(";").length % 2);
			}
		}
	}

	@Test
	public void exactOutput() {
		// The type word is matched ignoring case, readonly gives ed 0, and tabs and spaces around
		// the label and formula are trimmed. mode:science with decimals:2 gives style 604 and
		// mode:Fraction with decimals:default gives 200. Text fields come out escaped, the
		// validate formula goes to the second array, and Degrees and onEnter go to the third with
		// the spaces in the names removed.
		assertEquals("[[{\"va\":\"\",\"la\":\"Result\",\"ed\":1,\"ct\":\"Separator\",\"st\":101,\"dv\":\"\",\"li\":\"\",\"nc\":0,\"fo\":\"\",\"sc\":1,\"ch\":\"\",\"noc\":0,\"noe\":0},"
			+ "{\"va\":\"g\",\"la\":\"const~7E`^#\",\"ed\":0,\"ct\":\"Number\",\"st\":604,\"dv\":\"a ~22b~22 ~5C~2F~27\",\"li\":\"\",\"nc\":0,\"fo\":\"\",\"sc\":0,\"ch\":\"x\",\"noc\":1,\"noe\":1},"
			+ "{\"va\":\"x\",\"la\":\"Über x^2 ~27°~27\",\"ed\":1,\"ct\":\"List\",\"st\":200,\"dv\":\"\",\"li\":\"a;~22b~22\",\"nc\":0,\"fo\":\"f(~22)~22; y)\",\"sc\":1,\"ch\":\"\",\"noc\":0,\"noe\":0}],"
			+ "[\"if(x~2F2; ~22no~22; ~22~22)\"],[\"degrees\",\"onEnter:x,g\"]]",
			compile("Result:Separator\n"
				+ "Hidden:number g HIDDEN readonly mode:science decimals:2 default:\"a \"\"b\"\" \\/'\" noclear noemail nobutton chain:x\n"
				+ "\t Über x^2 '°':List x mode:Fraction decimals:default items:a;\"b\"\t= f(\")\"; y)  \n"
				+ "# comment\n"
				+ "validate: if(x/2; \"no\"; \"\")\n"
				+ "Degrees\n"
				+ "onEnter: x , g\n"));
	}

	@Test
	public void emptySources() {
		// Empty text, the word DELETED and a source of only comments and blank lines all compile
		// to three empty arrays.
		for (String src : new String[] { "", "DELETED", "\n# only a comment\r\n" })
			assertEquals("[[],[],[]]", compile(src));
	}

	@Test
	public void errors() {
		String[][] cases = {
			{ "A:Numbr a", "line 1: unknown type 'Numbr'" },
			{ "Plain text", "line 1: missing :Type" },
			{ "A:Number", "line 1: missing name" },
			{ "A:Number 2a", "line 1: bad name '2a'" },
			{ "A:Number a\r\nB:Date A", "line 2: duplicate variable 'A'" },
			{ "A:Number a size:2", "line 1: bad attribute 'size:2'" },
			{ "A:Number a readonly:1", "line 1: bad attribute 'readonly:1'" },
			{ "A:Number a default:\"x", "line 1: bad value for 'default'" },
			{ "A:Number a mode:Decimal", "line 1: bad mode" },
			{ "A:Number a decimals:11", "line 1: bad decimals" },
			{ "A:Number a =", "line 1: missing formula after '='" },
			{ "\n\nA:Number a = (b + \")\"", "line 3: unbalanced parentheses" },
			{ "validate: if(a; \"x; \"\")", "line 1: unbalanced quotes" },
			{ "A:List a", "line 1: List needs items" },
			{ "A:List a items:Yes;1;No", "line 1: odd list item count" },
			{ "A:List a items:Yes;1;No;", "line 1: empty list item" },
			{ "A:Number a items:Yes;1", "line 1: items only for List" },
			{ "A:Number a chain:b", "line 1: unknown variable 'b'" },
			{ "A:Number a\nonEnter: a", "line 2: onEnter needs two or more names" },
			{ "validate:", "line 1: empty validation" },
		};
		for (String[] c : cases)
			assertEquals(c[0], "Syntax error: " + c[1], compile(c[0]));
	}
}
