/*
 * The command-line entry point: it picks the command from the first argument, checks how many
 * arguments follow against the command's mandatory count, and maps each outcome to an exit code.
 */
package nl.raldarel.bics2.main.command;

import java.util.Arrays;
import java.util.List;

import nl.raldarel.bics2.main.ApplicationException;
import nl.raldarel.bics2.main.ApplicationException.EExitCode;
import nl.technolution.core.Log;

import org.slf4j.Logger;

/**
 * Starts the command named by the first argument with the arguments after it.
 */
public final class Main {

    private static final Logger LOG = Log.getLogger();

    private Main() {
    }

    public static void main(String[] args) {
        // Tests call run directly, so they get the code without the JVM exiting.
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0 when the command succeeded
     */
    static int run(String... args) {
        // With no arguments the command is help; a null from fromRawValue is handled below as an
        // unknown command.
        ECommand command = args.length == 0 ? ECommand.HELP : ECommand.fromRawValue(args[0]);
        // Drops the command name; Math.min keeps this subList(0, 0) when args is empty.
        List<String> arguments = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        try {
            // The tests expect, for example, backup-db with only three arguments to end here with
            // code 1, after help is printed.
            if (command == null || arguments.size() < command.getMandatoryArgCount()) {
                LOG.error(command == null ? "Unknown command: " + args[0] : "Missing arguments for: " + command.getSyntax());
                ECommand.HELP.execute(List.of());
                return EExitCode.ARG_ERROR.getCode();
            }
            command.execute(arguments);
            return 0;
        } catch (ApplicationException ex) {
            // Application failures carry their own exit code and are logged by message only.
            LOG.error(ex.getMessage());
            return ex.getExitCode().getCode();
        } catch (Exception ex) {
            // Any other exception counts as a run failure and is logged with its stack trace.
            LOG.error("Command failed: " + ex, ex);
            return EExitCode.EXEC_ERROR.getCode();
        }
    }
}
