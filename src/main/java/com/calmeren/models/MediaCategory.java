/*
 * Holds a category's string id and its name; toString returns only the name.
 */
package com.calmeren.models;

public class MediaCategory {
    public String id;
    public String name;
    public MediaCategory(String _id, String _name)
    {
        id = _id;
        name = _name;
    }

    @Override
    public String toString() {
        return name;
    }
}
