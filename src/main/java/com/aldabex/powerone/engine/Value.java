package com.aldabex.powerone.engine;

/** Class that stores the printed result of an expression as a string
 */
public class Value
{
    /**
     * Returns printed result
     *
     * @return the printed value
     */
    public String getPrintedResult() {
        return printedResult;
    }

    /**
     * There is no Java setter. It stays null unless filled through JNI, and toString then returns
     * null.
     */
    private String printedResult;

    @Override
    public String toString()
    {
        return printedResult;
    }

}
