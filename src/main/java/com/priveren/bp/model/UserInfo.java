/*
 * Holds one user's profile with defaults for a new user and a toString listing all fields.
 */
package com.priveren.bp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfo {
    public int Index;
    private SimpleDateFormat dateformatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
    public int Selected = 0;
    public String Name = "";
    public int Sex = 1;
    /**
     * Evaluated once at construction, after Sex is set to 1, so it starts as "male"; later changes
     * to Sex do not update Photo.
     */
    public String Photo = Sex == 0?"female":"male";
    public int Height = -1;
    public int Weight = -1;
    /**
     * Defaults to today's date as yyyy-MM-dd.
     */
    public String Birthday = dateformatyyyyMMdd.format(new Date());
    public String Phone = "";

    @Override
    public String toString(){
        return "UserInfo: " +
                "Index=" + Index +
                ",Selected=" + Selected +
                ",Name=" + Name +
                ",Sex=" + Sex +
                ",Photo=" + Photo +
                ",Height=" + Height +
                ",Weight=" + Weight +
                ",Birthday=" + Birthday +
                ",Phone=" + Phone;
    }
}
