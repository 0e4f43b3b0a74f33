/*
 * An exception that carries an exit code; Main.run returns that code's number when a command
 * throws it.
 */
package nl.raldarel.bics2.main;

/**
 * A failure that ends the application with the exit code it carries.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final EExitCode exitCode;

    public ApplicationException(EExitCode exitCode, String message, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public EExitCode getExitCode() {
        return exitCode;
    }

    /**
     * Process exit codes are 1 for bad command-line arguments, 2 for configuration problems and 3
     * for failures while running; success is 0, which no constant holds.
     */
    public enum EExitCode {
        ARG_ERROR(1),
        CFG_ERROR(2),
        EXEC_ERROR(3);

        private final int code;

        EExitCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
