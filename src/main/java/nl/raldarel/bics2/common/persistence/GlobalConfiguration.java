/*
 * Maps a row of BICS2.GLOBAL_CONFIGURATION, which keeps the whole configuration as one XML text
 * column; only the XML is exposed.
 */
package nl.raldarel.bics2.common.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * The global configuration of the application, as XML.
 */
@Entity
@Table(name = "GLOBAL_CONFIGURATION", schema = "BICS2")
public class GlobalConfiguration {

    /**
     * The database's identity column fills this in on insert, so new instances leave it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "PRIMARY_KEY")
    private Integer primaryKey;

    /**
     * Stored as a large object so the whole document fits; the column rejects null, so set the XML
     * before persisting.
     */
    @Lob
    @Column(name = "XML", nullable = false)
    private String xml;

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
