/*
 * Read-only holder of four strings, each returned by an accessor named like its field; no code in
 * the class assigns them.
 */
package com.calvetec.fieldnotesv3.data;

public class EndPoint{
    private String dc;
    private String city;
    private String country;
    private String loc;

    public String dc(){
        return dc;
    }
    public String city(){
        return city;
    }
    public String country(){
        return country;
    }
    public String loc(){
        return loc;
    }
}
