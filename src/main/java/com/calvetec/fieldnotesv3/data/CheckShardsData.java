/*
 * Holds the shard keys given at construction; the class has no getter for them.
 */
package com.calvetec.fieldnotesv3.data;

public class CheckShardsData {

    @SuppressWarnings("unused")
    private String[] keys;

    public CheckShardsData(String[] keys) {
        this.keys = keys;
    }
}
