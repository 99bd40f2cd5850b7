/*
 * Holds the missing shard keys; getMissing returns the array itself, so changes to it change this
 * object.
 */
package com.calvetec.fieldnotesv3.data;

public class MissingShardsData {

    private String[] missing;

    public String[] getMissing() {
        return missing;
    }

}
