/*
 * Data holder for a country: its code, name and list of regions.
 */
package com.pi.reperformance.models;

import java.util.List;

public class Country {
    public String code;
    public String name;
    public List<CountryRegion> regions;
}
