package com.tallavik.android.nabu;

import com.tallavik.standin.StandInBand;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (not a test): the app as Android starts it, from its launcher activity, on the Phone; the user's
 * steps come from standard input, one a line, and each screen goes to standard output (the app's own
 * output to standard error). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBand.BandGatt.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnit lets Robolectric set up Android first; main alone would not.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Taken before standard output is redirected, so screens go to the real output and are
        // flushed on each line.
        PrintStream screen = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
        System.setOut(System.err);
        Phone phone = new Phone().launch();
        screen.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and # comments are neither echoed nor run.
            if (line.isBlank() || line.startsWith("#"))
                continue;
            screen.println("> " + line);
            try {
                phone.step(line);
            } catch (Exception | AssertionError e) {
                screen.println("(" + e.getMessage() + ")");
            }
            screen.print(phone.screen());
        }
        phone.close();
    }
}
