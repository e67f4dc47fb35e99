/*
 * Enumerates the kinds of value, from Boolean and Integer up to Table and Matrix, with Unknown
 * first.
 */
package com.aldabex.powerone;

public enum ValueType {
	Unknown, Boolean, Integer, Double, Complex, String, Date, Table, Matrix
}
