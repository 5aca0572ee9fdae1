/*
 * Runs an external command and collects its standard output and standard error into a result
 * object supplied by the caller, reporting whether the command exited with status zero.
 */
package com.jaldetor.lib.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellCommand {
    private static final String logTag = ShellCommand.class.getSimpleName();
    private static final boolean enabled = true;

    /**
     * Each field holds its stream's lines, each followed by a newline; both are null after a
     * failure to run or read the command.
     */
    public static class CommandResult {
        public String output;
        public String error;
    }

    /**
     * cr must not be null. Returns true only for exit status 0; a nonzero status or any exception
     * returns false.
     */
    public static boolean execute2(String cmd, CommandResult cr) {
        StringBuilder outBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();
        try {
            // exec splits the string on whitespace and starts the program directly, with no shell
            // to interpret pipes or quoting.
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                outBuilder.append(line).append("\n");
            }
            // Standard error is read only after standard output reaches its end.
            while ((line = error.readLine()) != null) {
                errBuilder.append(line).append("\n");
            }
            // Waited for only after its output is read, so standard output larger than the pipe
            // cannot block the command.
            process.waitFor();

            cr.output = outBuilder.toString();
            cr.error = errBuilder.toString();

            LogUtil.log(LogUtil.LV_D, enabled, logTag, "execute() command=" + cmd + " result=" + cr.output + " error=" + cr.error);

            int rst = process.exitValue();
            if (rst == 0) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cr.output = null;
            cr.error = null;
        }
        return false;

    }
}
