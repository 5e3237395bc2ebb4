/*
 * Plain holder for one stored device row: index, name and MAC string.
 */
package com.priveren.bp.model;

public class DeviceInfo {
    public int Index;
    public String Name = "";
    public String Mac = "";
}
