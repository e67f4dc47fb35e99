/*
 * Callback GlobalVariableUtils fires after each exchange-rate update attempt, successful or not.
 */
package com.aldabex.powerone.utils;

public interface IExchangeRatesLoaded {
	public void exchangeRatesLoaded();
}
