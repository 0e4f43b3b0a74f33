/*
 * Describes one argument in a command's syntax text, together with whether the command requires
 * it.
 */
package nl.raldarel.bics2.main.command;

/**
 * One argument of a command, as shown in its syntax.
 */
final class CmdArg {

    static final CmdArg HIBERNATE_CFG = mandatory("<hibernate-cfg-file>");
    static final CmdArg DB_USER = mandatory("<db-user>");
    static final CmdArg DB_PWD = mandatory("<db-password>");

    private final String value;
    private final boolean mandatory;

    private CmdArg(String value, boolean mandatory) {
        this.value = value;
        this.mandatory = mandatory;
    }

    /**
     * Mandatory arguments are shown exactly as given.
     */
    static CmdArg mandatory(String value) {
        return new CmdArg(value, true);
    }

    static CmdArg optional(String value) {
        return new CmdArg("[" + value + "]", false);
    }

    boolean isMandatory() {
        return mandatory;
    }

    String getValue() {
        return value;
    }
}
