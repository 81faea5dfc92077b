/*
 * Room data-access interface for the Cert table: an insert that skips duplicates, delete by
 * entity, a full listing, and a lookup by subject name.
 */
package ru.valvaria.a2fa.http;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CertDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(Cert... certs);

    @Delete
    void delete(Cert cert);

    @Query("SELECT * FROM cert")
    List<Cert> getAllCerts();

    /**
     * The argument is a LIKE pattern, so % and _ in it act as wildcards.
     */
    @Query("SELECT * FROM cert WHERE subjectDN LIKE :subjectDN")
    List<Cert> getCertsBySubjectDN(String subjectDN);
}
