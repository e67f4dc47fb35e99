/*
 * Checks Solve on its packed input: an expression or equation, then the target name, then
 * name=value assignments, all joined by ::. An expression is evaluated with the last value given
 * to each name. An equation is solved for the target, starting from the target's own value.
 * GetVars lists the names an expression uses and leaves out constants, functions and units.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** GetVars and Solve as TemplateData calls them: expression::target::name=value... */
public class SolveTest extends EngineTestBase {
	static final String LOAN = "payment = amount*(rate/1200)/(1-(1+rate/1200)^(-12*years))";

	String solve(String input) {
		return engine.Solve(input, 0, 0, false);
	}

	@Test
	public void getVarsListsVariablesOnly() {
		// pi, sin and the unit ft are left out, while gv_EURpD is listed as a variable.
		assertEquals("a::b::c::gv_EURpD", engine.GetVars("a+b*sin(c)+2ft+pi+gv_EURpD"));
		assertEquals("payment::amount::rate::years", engine.GetVars(LOAN));
		assertEquals("", engine.GetVars("1+2"));
	}

	@Test
	public void expressionIsEvaluatedWithTheLastAssignment() {
		// a is assigned twice and the later a=5 is used, so 5+2 = 7. The entry with no name before
		// = does not change the result.
		assertEquals("7", solve("a+b::c::=0::a=1::b=2::a=5::c=0"));
		assertEquals("John Smith", solve("name::r::name=John Smith::r="));
		assertEquals("Error: Unknown name: foo", solve("foo+1::x::x=1"));
		// Only the chosen branch of if is evaluated, so n=0 gives 0 instead of a division-by-zero
		// error.
		assertEquals("0", solve("if(n>0; 10/n; 0)::x::n=0"));
	}

	@Test
	public void equationIsSolvedForTheTargetFromItsValue() {
		// The starting value picks the root: from 1 the solver finds 2, and from -1 it finds -2.
		assertEquals("2", solve("x^2 = 4::x::x=1"));
		assertEquals("-2", solve("x^2 = 4::x::x=-1"));
		// the target alone on one side is computed directly
		assertEquals("1264.1360469859305", solve(LOAN + "::payment::amount=200000::rate=6.5::years=30::payment=0"));
		// onEnter: every row, separators as "::=0", the target's own value last
		assertEquals("200000", solve(LOAN + "::amount::=0::amount=0::rate=6.5::years=30::=0"
				+ "::payment=1264.1360469859305::amount=0"));
		assertEquals("6.5", solve(LOAN + "::rate::amount=200000::rate=0::years=30::payment=1264.1360469859305::rate=0"));
	}

	@Test
	public void unsolvableEquationIsAnError() {
		assertEquals("Error: no solution found for x", solve("x^2 = -1::x::x=1"));
		assertEquals("Error: no solution found for x", solve("1/x = 0::x::x=1"));
		assertTrue(engine.isError(solve("a = b::c::a=1::b=2::c=3")));
	}

	@Test
	public void validationGivesNothingOrItsOwnMessage() {
		// An empty result means valid and any other text is the message to show. A plain condition
		// comes back as its own text when it is false and as empty text when it is true.
		String check = "if(people<1; \"At least one person\"; \"\")::Validation::people=";
		assertEquals("", solve(check + "2"));
		assertEquals("At least one person", solve(check + "0"));
		assertTrue(engine.isError(check + "0", solve(check + "0")));
		assertEquals("people>=1", solve("people>=1::Validation::people=0"));
		assertEquals("", solve("people>=1::Validation::people=3"));
	}

	@Test
	public void datesAndCalendarModes() {
		String days = "ddays(a; b)::d::a='01/31/2024'::b='03/01/2024'::d=0";
		assertEquals("30", engine.Solve(days, 0, 0, false));
		// Solve's third argument selects the day count, which gives 30 days between these dates
		// with 0 and 31 with 1.
		assertEquals("31", engine.Solve(days, 0, 1, false));
		assertEquals("'12/14/2026'", solve("gv_CurrExRatesDate::r::gv_CurrExRatesDate='12-14-2026'::r=''"));
		assertEquals("Error: no value for gv_CurrExRatesDate", solve("gv_CurrExRatesDate::r::gv_CurrExRatesDate='null'::r=''"));
		assertEquals("0", solve("today()-d::x::d=''"));
		assertEquals("'03/01/2024'", solve("ddays(a; b) = 30::b::a='01/31/2024'::b='01/01/2024'"));
	}

	@Test
	public void trigModeArgument() {
		assertEquals("1", engine.Solve("sin(x)::y::x=90", 0, 0, false));
		// Solve's second argument 1 switches trig to radians, so sin(90) is taken of 90 radians.
		assertEquals("0.8939966636005579", engine.Solve("sin(x)::y::x=90", 1, 0, false));
		assertEquals("1", calc("sin(90)"));
	}

	@Test
	public void unitsCountOnlyWithUseUnits() {
		String area = "len*wid::area::len=12'6\"::wid=10'::area=0";
		// With useUnits true the area keeps its unit: 150" × 120" = 18000in². Without it the same
		// numbers multiply as plain values.
		assertEquals("18000in²", engine.Solve(area, 0, 0, true));
		assertEquals("18000", engine.Solve(area, 0, 0, false));
		assertEquals("156", solve("len+6\"::x::len=12'6\""));
		assertEquals("150\"", engine.Solve("area = len*wid::len::len=0::wid=10'::area=18000in²", 0, 0, true));
		assertEquals("12'6\"", engine.Format("150\"", 500, 1));
		assertEquals("150", engine.Format("150", 500, 1));
	}

	@Test
	public void floatDecimalPlacesLeaveRoundingOff() {
		assertEquals("1.23456", solve("round(a; adecplaces)::x::a=1.23456::adecplaces=-1"));
	}
}
