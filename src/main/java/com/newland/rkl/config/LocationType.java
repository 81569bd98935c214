package com.newland.rkl.config;

/**
 * 地理位置类型<br>
 * The name is what the config's LOCATION_TYPE holds; the code is what getLocationInfo takes
 * (1: GPS, 0: cell location).
 */
public enum LocationType {

    GPS(1), CELL_LOCATION(0);

    private int code;

    LocationType(int value) {
        code = value;
    }

    public String getName() {
        return name();
    }

    public int getCode() {
        return this.code;
    }
}
