package com.mathworks.storage.provider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named text attributes of a file or folder, in the order they were added.
 */
public final class ExtendedAttributes
{
    private final Map<String, String> fAttributes = new LinkedHashMap<>();

    public void addAttribute(String name, String value)
    {
        fAttributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return fAttributes.get(name);
    }

    public String[] getAttributeNames()
    {
        return fAttributes.keySet().toArray(new String[0]);
    }
}
