package com.pelvora.YDKit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

//Singleton server settings manager
public class ServerSettings implements Runnable {

    //Automatically attempts to update from server when values are read.  Call update() externally to manually update.

    static ServerSettings _instance = null;

    /**
     * Zero means never checked, so the first update() always starts a download when a URL is set.
     */
    long lastServerCheck = 0;

    // Read by callers while an update thread merges downloaded values into it.
    ConcurrentHashMap<String, String> prefs = new ConcurrentHashMap<String, String>();

    String updateURL = null;
    File localFile = null;

    //Only call once: an instance is created internally
    public static void initialize(File localSettingsFile, String updateURL) {
        if (null != _instance) {
            // A repeat call keeps the first file and URL; only the hourly update runs.
            _instance.update(); //If initialized called again, is like calling update()
            return;
        }

        _instance = new ServerSettings();

        _instance.localFile = localSettingsFile;
        _instance.updateURL = updateURL;

        //First load the local file
        try {
            FileReader reader = new FileReader(localSettingsFile);

            StringBuilder full_file = new StringBuilder();

            // Read characters
            // until the end of file is reached
            char[] buffer = new char[8192];
            int available_chars;
            while((available_chars = reader.read(buffer)) > 0)
            {
                full_file.append(buffer, 0, available_chars);
            }
            reader.close();

            _instance.loadSettingsFromString(full_file.toString());

        } catch (FileNotFoundException e) {
            System.out.println("Server settings local cache not found");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Then update the local values
        _instance.update();

    }

    public static String getString(String key) {
        if (null == _instance)
            return null;
        // Returns what prefs holds now; values from a download started here appear only on later
        // reads.
        _instance.update();
        if (!_instance.prefs.containsKey(key))
            return null;
        return _instance.prefs.get(key);
    }

    public static double getDouble(String key) {
        String val_str = getString(key);
        // Missing, empty and unparsable values all give 0, so unset and zero look the same.
        if (null == val_str || val_str.equals(""))
            return 0;
        double result = 0;
        try {
            result = Double.parseDouble(val_str);
        } catch (Exception ignored) {

        }
        return result;
    }



    //Just kick off a server settings update, if it makes sense
    public void update() {
        if (null == updateURL || updateURL.equals(""))
            return; //No server updates

        // 1*60*60*1000 is 3,600,000 ms, one hour.
        if (System.currentTimeMillis() - lastServerCheck < 1 * 60 * 60 * 1000)
            return; //Keep check server settings update to a max of every hour

        // Stamped before the download runs, so a failed download also waits an hour before
        // retrying.
        lastServerCheck = System.currentTimeMillis();

        Thread thread = new Thread(this, "Server settings update thread");
        thread.start();
    }

    @Override
    public void run() {
        String current_body = "";
        try {
            URL url = new URL(updateURL);
            InputStreamReader reader = new InputStreamReader(url.openStream());

            StringBuilder full_file = new StringBuilder();

            // Read characters
            // until the end of file is reached
            char[] buffer = new char[8192];
            int available_chars;
            while((available_chars = reader.read(buffer)) > 0)
            {
                full_file.append(buffer, 0, available_chars);
            }
            reader.close();

            current_body = full_file.toString();

            // Downloaded pairs are merged, so keys missing from the download keep their old
            // values.
            loadSettingsFromString(current_body);

        } catch (Exception e) {
            e.printStackTrace();
            return; //Keep the existing local cache when the download fails
        }

        //But, what we downloaded is cached on the local file
        try {
            // The cache is written only after a download and parse both succeed.
            localFile.getAbsoluteFile().getParentFile().mkdirs();
            FileWriter writer = new FileWriter(localFile);
            writer.write(current_body);
            writer.close();
        } catch (Exception e) {
            System.out.println("Unable to write server settings local cache: " + e.getLocalizedMessage());
        }
    }

    void loadSettingsFromString(String input_string) {
        //Parse it as line delimited key:value pairs
        String[] lines =  input_string.split("\n");
        for (String line : lines) {
            line = line.trim();
            // '#' starts a comment anywhere in the line, so no key or value can contain it.
            int comment_start = line.indexOf('#');
            if (comment_start != -1) {
                line = line.substring(0, comment_start);
            }
            // Only the first colon splits, so "a:b:c" gives key "a" and value "b:c"; lines without
            // a colon are skipped.
            int colon_pos = line.indexOf(':');
            if (colon_pos == -1)
                continue;

            String key = line.substring(0, colon_pos).trim();
            String val = line.substring(colon_pos + 1).trim();

            // A repeated key keeps the value from its last line.
            prefs.put(key, val);
            System.out.println("Updating server setting for " + key + ": " + val);
        }
        save();
    }

    void save() {
        //TODO
    }
}
