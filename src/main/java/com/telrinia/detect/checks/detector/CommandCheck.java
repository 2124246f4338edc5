/*
 * Reports root when one of two external commands can be launched, trying first a command rebuilt
 * from a byte payload and then busybox. Launching without an IOException is enough; exit codes and
 * output are not read. Each process is destroyed afterwards, and when neither launches the result
 * is notRooted.
 */
package com.telrinia.detect.checks.detector;

import android.util.Log;

import com.telrinia.detect.checks.DetectionResult;

import java.io.IOException;

//命令执行检测器
public class CommandCheck   extends AbstractCheck {

    /**
     * Input to decode; payload[4] also serves as the seed passed for all three decode arguments.
     */
    private static final byte[] payload = new byte[]{'&','\u001a','o','L',0};

    private static   int offset = 21;

    private static  final String logTag = CommandCheck.class.getName();

    public  CommandCheck(){
        super(1,"Command");
    }

    // Rebuilds a command string from the encoded payload
    private static String  decode(int first, int second, int third){
        // The first argument sets the starting character, the second the payload index to read
        // from, the third the output length.
        int value = 115 - first * 2;
        int index = second * 4 + 4;
        int length = 2 - third * 3;
        byte[] data = payload;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if(data == null) {
            index++;
            value = last + value + 2;
            position = 0;
        } else {
            position = 0;
        }
        // Each output byte is the previous one plus the next payload byte plus 2, until last is
        // filled; String(byte[], 0) turns each byte into one char.
        while(true) {
            out[position] = (byte)value;
            if(position == last) {
                return (new String(out, 0));
            }

            byte delta = data[index];
            position++;
            index++;
            value = value + delta + 2;
        }
    }


    @Override
    public DetectionResult detect() {
        Process suProcess = null;

        DetectionResult result;
        try {
            byte seed = payload[4];
            // The interned decoded string is executed directly; reaching the next line means the
            // process started, and that alone counts as rooted.
            suProcess = this.execute(decode(seed, seed, seed).intern());
            result = DetectionResult.rooted(CommandCheck.class.getSimpleName(), "Su command exists");
            return result;
        } catch (IOException e) {
            Log.d(logTag, "Cannot execute su command", e);
        } finally {
            if (suProcess != null) {
                suProcess.destroy();
            }

        }

        Process busyboxProcess = null;

        try {
            // Runs only when the first command failed to start, since success returns early.
            busyboxProcess = this.execute("busybox df");
            DetectionResult busyboxResult = DetectionResult.rooted(CommandCheck.class.getSimpleName(), "Busybox command exists");
            return busyboxResult;
        } catch (IOException e) {
            Log.d(logTag, "Cannot execute busybox command", e);
        } finally {
            if (busyboxProcess != null) {
                busyboxProcess.destroy();
            }

        }

        result = DetectionResult.notRooted(CommandCheck.class.getSimpleName());
        return  result;
    }

    /**
     * Protected so a subclass can replace process launching without changing detect.
     */
    protected Process execute(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }
}
