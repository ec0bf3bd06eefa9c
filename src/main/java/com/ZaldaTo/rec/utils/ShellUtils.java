/*
 * Starts a shell process, writes the command to its standard input followed by an exit line, then
 * reads standard output and standard error to the end before it waits for the exit value, and
 * packs the result into a CommandResult. Both streams are read on the success path whether or not
 * the caller wants them. An I/O failure or interruption gives exit value -1 with no messages. The
 * process is destroyed whenever it was started.
 */
package com.ZaldaTo.rec.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs a command in a shell ("su" when isRoot, else "sh").
 */
public class ShellUtils {

    public static class CommandResult {
        /** the shell's exit value, -1 when it could not run */
        public int result;
        /** standard output, lines joined with "\r\n"; null unless needResult */
        public String successMsg;
        /** standard error, lines joined with "\r\n"; null unless needResult */
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static CommandResult execCommand(String command, boolean isRoot, boolean needResult) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            // The trailing exit makes the shell end after the command, so the reads below reach
            // end of stream instead of waiting for more input.
            os.writeBytes("\nexit\n");
            os.flush();
            // Closing standard input is a second end-of-input signal to the shell.
            os.close();
            String successMsg = readLines(process.getInputStream());
            String errorMsg = readLines(process.getErrorStream());
            // waitFor runs only after both streams have been read to the end, so the exit value is
            // taken once the shell has closed its output.
            int result = process.waitFor();
            // The output is always read, and needResult only decides whether it is kept in the
            // result.
            return needResult ? new CommandResult(result, successMsg, errorMsg) : new CommandResult(result, null, null);
        } catch (IOException e) {
            LogUtils.w("execCommand failed.", e);
        } catch (InterruptedException e) {
            LogUtils.w("execCommand interrupted.", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(-1, null, null);
    }

    /**
     * Puts "\r\n" between lines and none after the last, so the output "a\nb\n" becomes "a\r\nb";
     * empty output gives an empty string, not null.
     */
    private static String readLines(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (builder.length() > 0) {
                builder.append("\r\n");
            }
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
