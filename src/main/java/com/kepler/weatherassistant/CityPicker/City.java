/*
 * Holds one city and its districts, the middle level of the province, city and district tree that
 * fills the cascading Spinners.
 */
package com.kepler.weatherassistant.CityPicker;

import java.util.List;

/**
 * 市信息，来自 res/raw/citys_weather.xml 的 c 标签
 */
public class City {
    private String id;
    private String name;
    /**
     * Null until setDistricts is called; getDistricts returns this same list object.
     */
    private List<District> districts;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<District> getDistricts() {
        return districts;
    }

    public void setDistricts(List<District> districts) {
        this.districts = districts;
    }

    //Spinner 显示名称
    @Override
    public String toString() {
        return name;
    }
}
