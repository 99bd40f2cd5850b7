/*
 * Holds a map from key to EndPoint; the accessor returns that same map object.
 */
package com.calvetec.fieldnotesv3.data;

import java.util.Map;

public class EndPoints {
    private Map<String, EndPoint> endpoints;

    public Map<String, EndPoint> endpoints(){
        return endpoints;
    }
}
