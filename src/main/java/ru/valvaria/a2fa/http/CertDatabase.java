/*
 * Room database holding only the Cert table at schema version 2. It is opened lazily as one shared
 * instance named cert_db, built on App's context. When the stored version differs and no migration
 * exists, fallbackToDestructiveMigration drops and recreates the table, so cached certificates are
 * lost.
 */
package ru.valvaria.a2fa.http;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ru.valvaria.a2fa.App;

@Database(entities = {Cert.class}, version = 2, exportSchema = false)
public abstract class CertDatabase extends RoomDatabase {
    private static CertDatabase instance;
    private static final String DB_NAME = "cert_db";

    // synchronized so that callers racing on first use still build a single database.
    public static synchronized CertDatabase instance() {
        if (instance == null) {
            instance = Room
                    .databaseBuilder(App.instance(), CertDatabase.class, DB_NAME)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    public abstract CertDao certDao();
}
