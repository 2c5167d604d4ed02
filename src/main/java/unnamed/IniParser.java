/*
 * Parses INI-style text into per-section key/value tables and keeps section names in the order
 * they are first seen. parse can be called more than once on one parser, and later input adds to
 * or overwrites the same tables. getValue reads the stored result.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class IniParser {
    public class SyntaxException extends Exception {
    }

    public Hashtable<String, Hashtable<String, String>> sections;
    public Vector<String> sectionNames;

    public IniParser() {
        this.sections = new Hashtable<>();
        this.sectionNames = new Vector<>();
    }

    public Hashtable<String, Hashtable<String, String>> getSections() {
        return sections;
    }

    public String getValue(String sectionName, String key) {
        Hashtable<String, String> section = sections.get(sectionName);
        return section.get(key);
    }

    /**
     * Lines starting with # are skipped, and a [name] line opens a section or reopens an existing
     * one. A key line is split at its first =, nothing is trimmed, and a repeated key overwrites
     * the earlier value. Lines with no = or a leading = are ignored. Text is decoded with the
     * platform default charset.
     */
    public void parse(InputStream stream) throws IOException, SyntaxException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        Hashtable<String, String> currentSection = null;

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#")) {
                continue;
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                String newSectionName = line.substring(1, line.length() - 1);

                if (sections.containsKey(newSectionName)) {
                    currentSection = sections.get(newSectionName);
                } else {
                    currentSection = new Hashtable<>();
                    sections.put(newSectionName, currentSection);
                    sectionNames.add(newSectionName);
                }
            } else {
                int pos = line.indexOf("=");
                if (pos > 0) {
                    String key = line.substring(0, pos);
                    String value = line.substring(pos + 1);

                    // A key line before any section header throws; entries already read stay
                    // stored.
                    if (currentSection == null) {
                        throw new SyntaxException();
                    }
                    currentSection.put(key, value);
                }
            }
        }
    }
}
