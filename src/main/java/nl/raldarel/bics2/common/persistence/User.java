/*
 * Maps a row of BICS2.USERS with a name and a password; only the password is exposed, and the code
 * that sets it stores the SHA-256 hex, never the plain text.
 */
package nl.raldarel.bics2.common.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A user of the application; the password is stored as its SHA-256 hex.
 */
@Entity
@Table(name = "USERS", schema = "BICS2")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "PRIMARY_KEY")
    private Integer primaryKey;

    /**
     * Non-null and unique, so a lookup by name finds at most one user.
     */
    @Column(name = "NAME", nullable = false, unique = true)
    private String name;

    /**
     * Holds whatever string is set, so it is not checked to be a hash.
     */
    @Column(name = "PASSWORD", nullable = false)
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
