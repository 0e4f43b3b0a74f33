/*
 * Stand-in for the schema exception of the maker's own Hibernate library, which no registry
 * serves: only what this project uses.
 */
package nl.technolution.hibernate.schema;

public class SchemaException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaException(String message) {
        super(message);
    }
}
