/*
 * Checks list and matrix arithmetic, the matrix keypad and the list functions through calc. Shape
 * mismatches give TYPE errors at the operator's position. A singular matrix gives DIV0 when it is
 * inverted, including when it is the divisor.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Lists and matrices: operators, the matrix keypad and the list functions. */
public class MatrixTest extends EngineTestBase {
	@Test
	public void determinantAndInverse() {
		assertEquals("-2", calc("det([[1;2];[3;4]])"));
		assertEquals(err(TYPE, 0), calc("det([[1;2]])"));
		// ^-1 inverts the matrix: [[1;2];[3;4]] has determinant -2, which gives
		// [[-2;1];[1.5;-0.5]].
		assertEquals("[[-2;1];[1.5;-0.5]]", calc("[[1;2];[3;4]]^-1"));
		assertEquals(err(DIV0, 1), calc("1/[[1;2];[2;4]]"));
	}

	@Test
	public void productsPowersAndElementWise() {
		assertEquals("[[19;22];[43;50]]", calc("[[1;2];[3;4]]*[[5;6];[7;8]]"));
		assertEquals("[[37;54];[81;118]]", calc("[[1;2];[3;4]]^3"));
		assertEquals("{4;10;18}", calc("{1;2;3}*{4;5;6}"));
		assertEquals("[[2;4];[6;8]]", calc("2[[1;2];[3;4]]"));
		// Element-wise operations need equal lengths and a matrix product needs matching inner
		// sizes; the error position is the operator.
		assertEquals(err(TYPE, 5), calc("{1;2}+{1;2;3}"));
		assertEquals(err(TYPE, 9), calc("[[1;2;3]]*[[1;2;3]]"));
	}

	@Test
	public void rowOperationsAndEchelonForms() {
		assertEquals("[[1;0;-1];[0;1;2]]", calc("rref([[1;2;3];[4;5;6]])"));
		// rowMA adds -3 times row 1 to row 2, turning [3;4] into [0;-2].
		assertEquals("[[1;2];[0;-2]]", calc("rowMA([[1;2];[3;4]];1;2;-3)"));
		assertEquals(err(DOMAIN, 0), calc("rowSwap([[1;2];[3;4]];1;3)"));
		assertEquals("[[1;4];[2;5];[3;6]]", calc("trans([[1;2;3];[4;5;6]])"));
	}

	@Test
	public void listFunctions() {
		assertEquals("{2;5}", calc("getCol([[1;2;3];[4;5;6]];2)"));
		assertEquals("{1;4;5}", calc("delete({1;2;3;4;5};2;3)"));
		assertEquals("[[1;2];[9;9];[3;4]]", calc("insert([[1;2];[3;4]];2;{9;9})"));
		assertEquals("{1;2;3}", calc("augment({1;2};{3})"));
		assertEquals("[[1;10];[2;20];[3;30]]", calc("sortA([[3;30];[1;10];[2;20]])"));
		assertEquals("{0;0.1;0.2;0.3}", calc("span(0;0.3;0.1)"));
		assertEquals("{0;0;1}", calc("cross({1;0};{0;1})"));
		assertEquals("1", calc("contains({\"a\";\"b\"};\"b\")"));
		assertEquals("[[\"a\";1];[\"b\";2]]", calc("table(\"a\";1;\"b\";2)"));
		assertEquals(err(ARGS, 0), calc("table(\"a\";1;\"b\")"));
	}

	@Test
	public void printedFormsReadBack() {
		assertEquals("[[0.5;1];[1.5;2]]", calc("[[1;2];[3;4]]/2"));
		// last holds the printed halved matrix, which reads back exactly, so doubling it restores
		// the original.
		assertEquals("[[1;2];[3;4]]", calc("last*2"));
		assertEquals("[1,234.5;(1;2)]", show("[1234.5;(1;2)]"));
	}
}
