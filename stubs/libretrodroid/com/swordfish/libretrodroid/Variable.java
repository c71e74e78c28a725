/*
 * Stand-in for LibretroDroid's Variable (LibretroDroid is not served here): one core option, a
 * key with its value. See README, "Stand-ins".
 */
package com.swordfish.libretrodroid;

public final class Variable {
    public final String key;
    public final String value;
    public final String description;

    public Variable(String key, String value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }
}
