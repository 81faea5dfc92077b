/*
 * Concrete CertDatabase that builds the SQLite open helper. Its callbacks create, drop and
 * validate the Cert table and record the schema identity hash in room_master_table. It also tracks
 * changes to Cert for invalidation, empties the table on request and lazily hands out one
 * CertDao_Impl. When the database opens, Room compares the stored hash with the two hashes passed
 * to RoomOpenHelper along with version 2.
 */
package ru.valvaria.a2fa.http;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CertDatabase_Impl extends CertDatabase {
  private volatile CertDao _certDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The PEM text in x509Cert is the primary key and must be non-null. Both DN columns accept
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Cert` (`issuerDN` TEXT, `subjectDN` TEXT, `x509Cert` TEXT NOT NULL, PRIMARY KEY(`x509Cert`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so running creation again
        // overwrites the hash instead of adding a row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '23d5129ac8986038f655706892a60dcc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called for destructive migration. Registered callbacks hear of it only after the table
        // is gone.
        _db.execSQL("DROP TABLE IF EXISTS `Cert`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored before the invalidation tracker starts and before
        // callbacks run, so both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape: three TEXT columns, with only x509Cert NOT NULL and first in the primary
        // key, plus no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsCert = new HashMap<String, TableInfo.Column>(3);
        _columnsCert.put("issuerDN", new TableInfo.Column("issuerDN", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCert.put("subjectDN", new TableInfo.Column("subjectDN", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCert.put("x509Cert", new TableInfo.Column("x509Cert", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCert = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCert = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCert = new TableInfo("Cert", _columnsCert, _foreignKeysCert, _indicesCert);
        final TableInfo _existingCert = TableInfo.read(_db, "Cert");
        // The live table is read back with TableInfo.read. Any difference fails validation, and
        // the message includes both the expected and found descriptions.
        if (!_infoCert.equals(_existingCert)) {
          return new RoomOpenHelper.ValidationResult(false, "Cert(ru.valvaria.a2fa.http.Cert).\n"
                  + " Expected:\n" + _infoCert + "\n"
                  + " Found:\n" + _existingCert);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "23d5129ac8986038f655706892a60dcc", "7007a7988d3c4c402866659b29449304");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the Cert table is observed; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Cert");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Cert`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint runs after the transaction ends, whether it committed or rolled
      // back. VACUUM runs only when no outer transaction is still open, since SQLite refuses
      // VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CertDao.class, CertDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations, so version changes rely on the destructive fallback.
    return Arrays.asList();
  }

  @Override
  public CertDao certDao() {
    // Double-checked locking: the volatile field lets the unlocked fast path see a fully built
    // DAO, and the second check inside the lock stops two threads from each creating one.
    if (_certDao != null) {
      return _certDao;
    } else {
      synchronized(this) {
        if(_certDao == null) {
          _certDao = new CertDao_Impl(this);
        }
        return _certDao;
      }
    }
  }
}
