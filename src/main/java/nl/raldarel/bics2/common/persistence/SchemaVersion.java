package nl.raldarel.bics2.common.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The version of the database schema: the hash of the table script it was made or upgraded with.
 */
@Entity
@Table(name = "SCHEMA_VERSION", schema = "BICS2")
public class SchemaVersion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "PRIMARY_KEY")
    private Integer primaryKey;

    @Column(name = "VERSION", nullable = false)
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
