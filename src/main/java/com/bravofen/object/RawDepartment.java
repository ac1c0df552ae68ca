/*
 * Read-only holder for a department name, with no setter.
 */
package com.bravofen.object;

public class RawDepartment {

    private String name;

    public String getName() {
        return name;
    }
}
