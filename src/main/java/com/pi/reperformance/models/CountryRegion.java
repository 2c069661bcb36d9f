/*
 * Data holder for a region: its code, name and city names.
 */
package com.pi.reperformance.models;

import java.util.List;

public class CountryRegion {
    public String code;
    public String name;
    public List<String> cities;
}
