/*
 * Three-state value passed through the tripwire setting getter and setter.
 */
package com.mathworks.storage.mldrivetripwireaccess;

public enum TripwireSetting
{
    UNSET,
    SET,
    ERROR;
}
