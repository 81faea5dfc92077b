/*
 * Implements CertDao with SQLite statements on a RoomDatabase. Writes go through insertion and
 * deletion adapters that bind the DN fields and the certificate, turned into PEM text by the
 * shared converter, and each write runs in its own transaction. Reads run a pooled query through
 * DBUtil, turn each cursor row back into a Cert by parsing the stored text, then close the cursor
 * and release the statement in a finally block.
 */
package ru.valvaria.a2fa.http;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CertDao_Impl implements CertDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Cert> __insertionAdapterOfCert;

  /**
   * One converter instance serves both adapters and both queries. Its methods keep no state.
   */
  private final CertConverters __certConverters = new CertConverters();

  private final EntityDeletionOrUpdateAdapter<Cert> __deletionAdapterOfCert;

  public CertDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCert = new EntityInsertionAdapter<Cert>(__db) {
      @Override
      public String createQuery() {
        // x509Cert is the primary key, so a certificate whose PEM text is already stored is
        // skipped and its existing row stays unchanged.
        return "INSERT OR IGNORE INTO `Cert` (`issuerDN`,`subjectDN`,`x509Cert`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cert value) {
        if (value.getIssuerDN() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getIssuerDN());
        }
        if (value.getSubjectDN() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubjectDN());
        }
        final String _tmp;
        _tmp = __certConverters.fromX509Certificate(value.x509Cert);
        // A null here comes from a failed encoding. The IGNORE conflict rule also skips a row that
        // would break NOT NULL on x509Cert, so no row is written for it.
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
    this.__deletionAdapterOfCert = new EntityDeletionOrUpdateAdapter<Cert>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by PEM text, so a Cert is deleted if its certificate encodes to a
        // stored key, whatever its DN fields hold.
        return "DELETE FROM `Cert` WHERE `x509Cert` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cert value) {
        final String _tmp;
        _tmp = __certConverters.fromX509Certificate(value.x509Cert);
        if (_tmp == null) {
          // A NULL parameter makes "= ?" never true, so nothing is deleted.
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
      }
    };
  }

  @Override
  public void insertAll(Cert... certs) {
    // Throws if this thread holds a suspending transaction, which a blocking call cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // Every certificate in the varargs batch commits together. If insert throws before
    // setTransactionSuccessful, endTransaction in finally rolls the whole batch back.
    try {
      __insertionAdapterOfCert.insert(certs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Cert cert) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCert.handle(cert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Cert> getAllCerts() {
    final String _sql = "SELECT * FROM cert";
    // Takes a pooled statement with zero parameters. It is released in the finally block once the
    // rows are read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, and the call throws if the table lacks a
      // column.
      final int _cursorIndexOfIssuerDN = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerDN");
      final int _cursorIndexOfSubjectDN = CursorUtil.getColumnIndexOrThrow(_cursor, "subjectDN");
      final int _cursorIndexOfX509Cert = CursorUtil.getColumnIndexOrThrow(_cursor, "x509Cert");
      // The list is presized to the row count, so an empty table gives an empty list, never null.
      final List<Cert> _result = new ArrayList<Cert>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpIssuerDN;
        if (_cursor.isNull(_cursorIndexOfIssuerDN)) {
          _tmpIssuerDN = null;
        } else {
          _tmpIssuerDN = _cursor.getString(_cursorIndexOfIssuerDN);
        }
        final String _tmpSubjectDN;
        if (_cursor.isNull(_cursorIndexOfSubjectDN)) {
          _tmpSubjectDN = null;
        } else {
          _tmpSubjectDN = _cursor.getString(_cursorIndexOfSubjectDN);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfX509Cert)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfX509Cert);
        }
        final X509Certificate _tmpX509Cert;
        // A stored text that fails to parse still yields a Cert, with a null certificate.
        _tmpX509Cert = __certConverters.toX509Certificate(_tmp);
        _result.add(new Cert(_tmpIssuerDN,_tmpSubjectDN,_tmpX509Cert));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Cert> getCertsBySubjectDN(String subjectDN) {
    final String _sql = "SELECT * FROM cert WHERE subjectDN LIKE ?";
    // SQLite parameters are 1-based, so the single pattern binds at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (subjectDN == null) {
      // With a NULL pattern LIKE evaluates to NULL, so the query returns an empty list.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subjectDN);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIssuerDN = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerDN");
      final int _cursorIndexOfSubjectDN = CursorUtil.getColumnIndexOrThrow(_cursor, "subjectDN");
      final int _cursorIndexOfX509Cert = CursorUtil.getColumnIndexOrThrow(_cursor, "x509Cert");
      final List<Cert> _result = new ArrayList<Cert>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpIssuerDN;
        if (_cursor.isNull(_cursorIndexOfIssuerDN)) {
          _tmpIssuerDN = null;
        } else {
          _tmpIssuerDN = _cursor.getString(_cursorIndexOfIssuerDN);
        }
        final String _tmpSubjectDN;
        if (_cursor.isNull(_cursorIndexOfSubjectDN)) {
          _tmpSubjectDN = null;
        } else {
          _tmpSubjectDN = _cursor.getString(_cursorIndexOfSubjectDN);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfX509Cert)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfX509Cert);
        }
        final X509Certificate _tmpX509Cert;
        _tmpX509Cert = __certConverters.toX509Certificate(_tmp);
        _result.add(new Cert(_tmpIssuerDN,_tmpSubjectDN,_tmpX509Cert));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // CertConverters is created directly in this class, so no converter instances need to be
    // supplied from outside.
    return Collections.emptyList();
  }
}
