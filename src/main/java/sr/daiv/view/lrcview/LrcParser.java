package sr.daiv.view.lrcview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sr.daiv.bits.nce.book.ParsedLine;

/**
 * Parses the decoded lesson header (BookDataLoader.lrcText): lines like
 * "[mm:ss.ff][mm:ss.ff]English^Chinese" joined by CRLF. Lines without a valid time tag, such as
 * the closing "*" line, are skipped. Each tag gives one entry, and the entries are sorted by time.
 */
public class LrcParser {

	private sr.daiv.bits.nce.util.LrcParser timeParser = new sr.daiv.bits.nce.util.LrcParser();

	public List<LrcLine> parse(String lrcText) {

		List<LrcLine> result = new ArrayList<LrcLine>();
		for (String line : lrcText.split("\r?\n")) {
			List<Long> times = new ArrayList<Long>();
			// Leading tags only. As in the util parser, one bad tag drops the whole line.
			while (line.startsWith("[") && line.indexOf("]") != -1) {
				int timeClose = line.indexOf("]");
				long time = timeParser.parseTimeMillis(line.substring(1, timeClose));
				if (time == -1) {
					times.clear();
					break;
				}
				times.add(time);
				line = line.substring(timeClose + 1);
			}
			if (times.isEmpty())
				continue;

			ParsedLine parsedLine = new ParsedLine();
			parsedLine.parse(line);
			for (long time : times) {
				result.add(new LrcLine(time, parsedLine.getBase(), parsedLine
						.getReading()));
			}
		}
		Collections.sort(result, new Comparator<LrcLine>() {

			@Override
			public int compare(LrcLine line1, LrcLine line2) {

				return Long.compare(line1.time, line2.time);
			}
		});
		return result;
	}
}
