/*
 * Keeps a single lazily built Room database file for MsgEntity rows, created from the application
 * context on the first getInstance call; daoAccess gives access to its MsgDAO.
 */
package com.torlelia.marlin;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {MsgEntity.class}, version = 1, exportSchema = false)
public abstract class MsgDB extends RoomDatabase {
    public abstract MsgDAO daoAccess();

    /**
     * INSTANCE ist die Datenbankverbindung
     */
    private static MsgDB INSTANCE;

    private static final String DATABASE_NAME = "messages_db";

    /**
     * Rückgabe der Datenbankverbindung
     * @param context Kontext, dessen Application-Context verwendet wird
     * @return Datebankverbindung
     */
    public static synchronized MsgDB getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls build only one instance.
        if (INSTANCE == null) {
            // The application context is used instead of the caller's context, so the database
            // holds no reference to a shorter-lived component.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                        MsgDB.class, DATABASE_NAME)
                        .build();
        }
        return INSTANCE;
    }

    /**
     * Datenbankeverbindung löschen
     */
     public static void destroyInstance() {
        // After this, the next getInstance call builds a new instance; the old one is not closed
        // here.
        INSTANCE = null;
     }
}
