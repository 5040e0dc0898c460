/*
 * Supplies the current date through an interface.
 */
package com.mathworks.storage.provider;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A clock.
 */
public interface Clock
{
    @NotNull
    Date getCurrentDate();
}
