/*
 * Boots MainActivity through Robolectric to reach its Flutter engine's DartExecutor, then replays
 * a text file of method calls into it as if Dart had sent them. For each line it installs a
 * listener for Java-to-Dart calls on that channel, then turns the JSON arguments into the Java
 * maps and lists the standard codec would deliver. It sends the call, printing the outcome, and
 * runs the main looper for a while so replies arrive before the next line.
 */
package com.dordatec.wlzrlt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric as a phone would (the manifest's Application, then
 * MainActivity) and plays the Dart side from a file of calls, one a line:
 * {@code <channel> <method> [<JSON arguments>]}. Run with {@code mvn -q test -Dtest=AppRun -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor();
        // The file path comes from the calls system property and defaults to calls.txt in the
        // working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            // Splitting into at most three parts keeps spaces inside the JSON arguments intact.
            // Lines with fewer than two words, or starting with #, are skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // The listener is set before sending, so calls that Java makes back on this channel
            // while handling the line are printed.
            dart.setDartListener(parts[0], call ->
                    System.out.println("  Java -> Dart " + parts[0] + " " + call.method + " " + call.arguments));
            // A line without a third part sends null arguments.
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("> " + line.trim());
            dart.send(parts[0], parts[1], arguments, new MethodChannel.Result() {
                @Override public void success(Object result) {
                    System.out.println("  success " + result);
                }
                @Override public void error(String code, String message, Object details) {
                    System.out.println("  error " + code + " " + message);
                }
                @Override public void notImplemented() {
                    System.out.println("  not implemented");
                }
            });
            // Twenty rounds of a 25 ms sleep followed by idling the main looper allow about half a
            // second for background work to post its result before the next line is sent.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The Java values Flutter's standard codec gives for JSON arguments. */
    static Object plain(Object json) throws Exception {
        // Objects and arrays are converted recursively into HashMap and ArrayList, so nested JSON
        // becomes nested Java collections.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null. Numbers, strings and booleans pass through as the
        // tokener produced them.
        return json == JSONObject.NULL ? null : json;
    }
}
