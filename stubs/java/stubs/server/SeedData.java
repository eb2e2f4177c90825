// Stand-in for the chess game server, which can't be had here: reads the stand-in's seed data, a
// plain text file on the class path. A line is "<kind> <name>; key=value; flag; ...", "#" starts a
// comment line.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SeedData {
    static final String RESOURCE = "/standin-seed.txt";

    final List<Line> lines = new ArrayList<>();

    static class Line {
        String kind, name;
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    static SeedData load() throws IOException {
        SeedData data = new SeedData();
        InputStream in = SeedData.class.getResourceAsStream(RESOURCE);
        if (in == null)
            throw new IOException(RESOURCE + " is not on the class path");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String s;
            while ((s = r.readLine()) != null) {
                s = s.trim();
                if (s.isEmpty() || s.startsWith("#"))
                    continue;
                String[] parts = s.split(";");
                Line line = new Line();
                String head = parts[0].trim();
                int sp = head.indexOf(' ');
                line.kind = sp < 0 ? head : head.substring(0, sp);
                line.name = sp < 0 ? "" : head.substring(sp + 1).trim();
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    int eq = p.indexOf('=');
                    if (eq < 0)
                        line.fields.put(p, "");
                    else
                        line.fields.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                }
                data.lines.add(line);
            }
        }
        return data;
    }

    List<Line> of(String kind) {
        List<Line> list = new ArrayList<>();
        for (Line l : lines)
            if (l.kind.equals(kind))
                list.add(l);
        return list;
    }

    static int num(Map<String, String> f, String key, int def) {
        String v = f.get(key);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    /** "5+3" gives {5, 3}: minutes and the seconds added per move. */
    static int[] control(String value) {
        String[] p = value.split("\\+");
        return new int[] {Integer.parseInt(p[0].trim()), p.length > 1 ? Integer.parseInt(p[1].trim()) : 0};
    }
}
