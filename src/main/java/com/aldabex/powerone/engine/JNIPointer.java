package com.aldabex.powerone.engine;

/** Class that stores a pointer which can be returned to the caller
 */
public class JNIPointer
{
    // the pointer value
    private long pointer;

    /** Returns the pointer value
     *
     * @return the pointer assigned to this class
     */
    public long getPointer()
    {
        // There is no Java setter, so this stays 0 unless it is written through JNI.
        return pointer;
    }
}
