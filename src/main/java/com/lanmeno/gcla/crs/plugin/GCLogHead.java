/*
 * Turns the header lines of a GC log, held in a byte array, into up to four text fields: command,
 * version, hostname and start time. from decodes the bytes with the platform default charset,
 * scans the trimmed lines for fixed key phrases and hands each match to getValue; the getters then
 * read the resulting map and return null for fields not found.
 */
package com.lanmeno.gcla.crs.plugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

final class GCLogHead
{
    public static int MINIMAL_SIZE = 4096;
    private final Map<String, String> map;

    private GCLogHead(Map<String, String> map) { this.map = map; }

    public static GCLogHead from(byte[] bytes)
    {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)) ) )
        {
            String line = null;
            while( (line = reader.readLine()) != null)
            {
                line = line.trim();
                int idx;
                // A key counts only if it starts after index 0, so a line that begins with the key
                // is skipped; a later matching line overwrites an earlier value.
                if ( (idx = line.indexOf("java command")) > 0 ) {
                    map.put("command", getValue(line, idx) ); continue;
                }
                if ( (idx = line.indexOf("Zing release")) > 0 ) {
                    map.put("version", getValue(line, idx)); continue;
                }
                if ( (idx = line.indexOf("machine name")) > 0 ) {
                    map.put("hostname", getValue(line, idx)); continue;
                }
                // The two trailing spaces are part of the key.
                if ( (idx = line.indexOf("start time  ")) > 0 ) {
                    map.put("starttime", getValue(line, idx)); continue;
                }
            }
            return new GCLogHead(map);
        }
        catch (IOException ex) {
            // Callers get null rather than an empty head when reading fails.
            return null;
        }
    }

    private static String getValue(String str, int idx)
    {
        // The value runs from the first ':' after the key to the end. One trailing character is
        // dropped, or two if the line ends in "]". For example, "[ machine name: host1 ]" gives
        // "host1", and an empty value, as in "[ machine name:]", gives "".
        int start = str.indexOf(':', idx);
        int end = str.length() - (str.endsWith("]") ? 2 : 1);
        return str.substring(start+1, Math.max(start+1, end)).trim();
    }

    String getHostname() { return map.get("hostname"); }

    String getVersion() { return map.get("version"); }

    String getStartTime() { return map.get("starttime"); }

    String getCommand() { return map.get("command"); }
}
