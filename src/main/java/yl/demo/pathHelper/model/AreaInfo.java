/*
 * Holds the parsed values of one area as plain mutable public fields, all set by the constructor;
 * it has no behaviour of its own.
 */
package yl.demo.pathHelper.model;

/**
 * What an area folder's areaInfo.txt tells.
 */
public final class AreaInfo {
    public String code;
    public String areaName;
    public int id;
    public double buildingScale;
    public float northOrientation;

    public AreaInfo(String code, String areaName, int id, double buildingScale, float northOrientation) {
        this.code = code;
        this.areaName = areaName;
        this.id = id;
        this.buildingScale = buildingScale;
        this.northOrientation = northOrientation;
    }
}
