/*
 * Reads the bundled raw resource dip_configuration and either parses it with Gson into a list of
 * DipConfiguration, checks that it parses, or returns its text. Each call opens a fresh stream on
 * the resource and closes it in a finally block, so the methods can be called repeatedly and in
 * any order.
 */
package de.allara.dipit.dips;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class DipsLoader {

    private Context context;

    /**
     * Falls back to the application context for reading the resource.
     */
    public DipsLoader() {
        context = Dipit.getAppContext();
    }

    public DipsLoader(Context ctx) {
        context = ctx;
    }

    public List<DipConfiguration> loadDips() {
        BufferedReader reader = getBufferedReader();
        try {
            Gson gson = new Gson();
            // A JsonSyntaxException from malformed content is not caught here and reaches the
            // caller; the reader is still closed.
            return gson.fromJson(reader, new TypeToken<List<DipConfiguration>>() {}.getType());
        } finally {
            close(reader);
        }
    }

    private BufferedReader getBufferedReader() {
        InputStream is = context.getResources().openRawResource(R.raw.dip_configuration);
        return new BufferedReader(new InputStreamReader(is));
    }

    public boolean isValidJson() {
        BufferedReader reader = getBufferedReader();

        try {
            Gson gson = new Gson();
            gson.fromJson(reader, new TypeToken<List<DipConfiguration>>() {}.getType());
            return true;
        } catch(JsonSyntaxException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            close(reader);
        }
    }

    public String getPlainJson() {
        InputStream is = context.getResources().openRawResource(R.raw.dip_configuration);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                if(line == null)
                    break;
                // Lines are joined with no separator, so "a" and "b" on two lines become "ab";
                // after an IOException the text read up to that point is returned.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }

        return sb.toString();
    }

    private static void close(BufferedReader reader) {
        try {
            // A failed close is only printed, so it cannot replace the caller's result or
            // exception.
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
