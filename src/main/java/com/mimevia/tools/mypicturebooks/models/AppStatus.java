/*
 * Stores app-wide values (an app id, a free slot id and its token) as one ActiveAndroid row. Every
 * static accessor loads the row whose id is 1, so that row must have been saved before any of them
 * is called. The setter loads that row, changes only the token and saves the row back.
 */
package com.mimevia.tools.mypicturebooks.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "AppStatus")
public class AppStatus extends Model {

    @Column(name = "uniqueAppId")
    public String uniqueAppId;
    @Column(name = "freeSlotId")
    public String freeSlotId;
    @Column(name = "freeSlotToken")
    public String freeSlotToken;

    public AppStatus(){
        super();
    }

    public AppStatus(String newAppId, String freeSlotId){
        super();

        uniqueAppId = newAppId;
        this.freeSlotId = freeSlotId;
        // Starts the token as "" so getFreeSlotToken returns an empty string, not null, until
        // setFreeSlotToken runs.
        freeSlotToken = "";
    }

    public static void setFreeSlotToken(String freeSlotToken){
        AppStatus appStatus = AppStatus.load(AppStatus.class, 1);
        appStatus.freeSlotToken = freeSlotToken;
        appStatus.save();
    }

    public static String getFreeSlotToken(){
        AppStatus appStatus = AppStatus.load(AppStatus.class, 1);
        return appStatus.freeSlotToken;
    }

    public static String getFreeSlotId(){
        AppStatus appStatus = AppStatus.load(AppStatus.class, 1);
        return appStatus.freeSlotId;
    }

    public static String getUniqueAppId(){
        AppStatus appStatus = AppStatus.load(AppStatus.class, 1);
        return appStatus.uniqueAppId;
    }

}
