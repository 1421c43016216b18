/*
 * Holds one district's id and name, the bottom level of the picker tree; toString gives only the
 * name a Spinner shows.
 */
package com.kepler.weatherassistant.CityPicker;

/**
 * 县级信息，来自 res/raw/citys_weather.xml 的 d 标签
 */
public class District {
    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    //Spinner 显示名称
    @Override
    public String toString() {
        return name;
    }
}
