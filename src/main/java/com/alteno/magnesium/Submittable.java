package com.alteno.magnesium;

/**
 * Submittable implementors can be serialized to a json formatted string.
 */
public interface Submittable
{

    /**
     * Returns json formatted string that defines the <b>current</b> value of <i>this</i> instance.
     * 
     * @return
     *         Json formatted string that defines the <b>current</b> value of <i>this</i> instance.
     * 
     * @throws IllegalStateException
     *             if the value of <i>this</i> instance can't be serialized
     */
    String generate( ) throws IllegalStateException;
}
