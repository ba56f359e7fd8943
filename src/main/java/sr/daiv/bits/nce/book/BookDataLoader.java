/*
 * Reads one lesson's .dat file from the cache folder and splits it into timed lyric lines,
 * sentence pairs, a summary and multiple-choice exercises. The lyric parser reads first; the
 * remaining lines are decrypted one at a time. They form three sections in order, and a line
 * decrypting to "*" ends the first two. All parsing happens in the constructor, so the getters
 * return fields that are already filled.
 */
package sr.daiv.bits.nce.book;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.util.BomDetectingReader;
import sr.daiv.bits.nce.util.DesCrypto;
import sr.daiv.bits.nce.util.LrcParser;

public class BookDataLoader {

    public String lrcText;
    public Vector<ParsedLine> lines;
    private LrcParser parser;
    private StringBuilder notesBuilder, summaryBuilder;
    private ArrayList<Sentence> sections = new ArrayList<Sentence>();
    private LinkedList<Exercise> exercises;
    private String name, audioPath;

    public BookDataLoader(String name, String nceBook) throws IOException {
        this.name = name;
        // The "am" accent reads prefixed files; the field name keeps the unprefixed name.
        if (AppConfig.accent.equals("am"))
            name = "am_" + name;
        // Audio path and data path share the folder and the possibly prefixed name, differing only
        // in extension.
        audioPath = AppConfig.cacheDir + "/" + nceBook + "/" + name + ".mp3";
        String path = AppConfig.cacheDir + "/" + nceBook + "/" + name + ".dat";
        notesBuilder = new StringBuilder("");
        summaryBuilder = new StringBuilder("");
        parser = new LrcParser();
        Sentence section = new Sentence();
        exercises = new LinkedList<Exercise>();
        BufferedReader reader = new BufferedReader(new BomDetectingReader(
                new FileInputStream(path), "UTF-8"), 8192);
        String line = "";
        // Runs first on the same reader, and the loops below continue from wherever the parser
        // stopped reading.
        lrcText = parser.parseLrc(reader);
        lines = parser.entries;
        // flag alternates: the first non-blank line of a pair is the text and the next is its
        // translation, so a text with no translation before "*" is never added.
        boolean flag = true;
        while ((line = reader.readLine()) != null) {
            String content = DesCrypto.decrypt(line, AppConfig.secondaryKey);
            if (content.equals("*"))
                break;
            if (content.trim().equals(""))
                continue;
            if (flag) {
                section.setText(content);
                flag = false;
            } else {
                section.setTranslation(content);
                sections.add(section);
                section = new Sentence();
                flag = true;
            }
        }
        while ((line = reader.readLine()) != null) {
            String content = DesCrypto.decrypt(line, AppConfig.secondaryKey);
            if (content.equals("*"))
                break;
            // Every summary line gets a trailing newline, so line breaks survive in getSummary.
            summaryBuilder.append(content + "\n");
        }
        while ((line = reader.readLine()) != null) {
            String content = DesCrypto.decrypt(line, AppConfig.secondaryKey);
            Exercise exercise;
            String[] options;
            int index;
            // Only lines longer than five characters that start with @ open an exercise, and other
            // lines are skipped. An exercise uses four lines: question, |-separated options,
            // 1-based answer number, then title.
            if (content.length() > 5) {
                if (content.startsWith("@")) {
                    exercise = new Exercise(content.substring(1, content
                            .length()));
                    options = DesCrypto.decrypt(reader.readLine(),
                            AppConfig.secondaryKey).split("\\|");
                    index = Integer.parseInt(DesCrypto.decrypt(
                            reader.readLine(), AppConfig.secondaryKey).trim());
                    int count = options.length;
                    // The correct option goes to random slot r, and the others fill the rest in
                    // their order, skipping the answer. For example, options A,B,C,D with answer 2
                    // and r 0 give B,A,C,D with answer index 0.
                    int r = (int) (Math.random() * count);
                    exercise.setOptionCount(count);
                    exercise.setOption(options[index - 1], r);
                    int l = 0;
                    for (int i = 0; i < count; i++) {
                        if (i != r) {
                            if (l == index - 1) {
                                l++;
                            }
                            exercise.setOption(options[l], i);
                            l++;
                        }
                    }
                    exercise.setAnswerIndex(r);
                    exercise.setTitle(DesCrypto.decrypt(reader.readLine(),
                            AppConfig.secondaryKey));
                    exercises.add(exercise);
                }
            }
        }
        reader.close();
    }

    public ArrayList<Sentence> getSections() {
        return sections;
    }

    public String getSummary() {
        return summaryBuilder.toString();
    }

    public LinkedList<Exercise> getExercises() {
        return exercises;
    }
}
