/*
 * Holds one province and its cities, the top of the picker tree. Each level's toString returns
 * just the name, so Spinner adapters can take these objects directly.
 */
package com.kepler.weatherassistant.CityPicker;

import java.util.List;

/**
 * 省信息，来自 res/raw/citys_weather.xml 的 p 标签
 */
public class Provence {
    private String id;
    private String name;
    /**
     * Null until setCitys is called; getCitys returns this same list object.
     */
    private List<City> citys;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<City> getCitys() {
        return citys;
    }

    public void setCitys(List<City> citys) {
        this.citys = citys;
    }

    //Spinner 显示名称
    @Override
    public String toString() {
        return name;
    }
}
