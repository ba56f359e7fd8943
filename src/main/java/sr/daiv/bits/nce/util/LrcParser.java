/*
 * Decrypts LRC text line by line and turns each time tag into a ParsedLine, sorted by time.
 * parseLrc decrypts and accumulates each line, then hands it to parseLine. parseLine reads the
 * leading tags with countTags and parseTimeMillis and adds one entry per tag.
 */
package sr.daiv.bits.nce.util;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.ParsedLine;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/* 
Time tag: [mm:ss.ff]Lyric line (mm:Minute, ss:Second, ff:1/100 second)
Multiple time tag: [mm:ss.ff][mm:ss.ff][mm:ss.ff]Lyric line (repeat)
*/
public class LrcParser {
	public String parsedText = "";
	public Vector<ParsedLine> entries;

	private String parseLine(String line) {
		try {
			int timeOpen; //start position
			int timeClose;
			timeOpen = line.indexOf("[");
			timeClose = line.indexOf("]");
			if (timeOpen == 0 && timeClose != -1) {
				// countTags gives an upper bound; slots the loop leaves null are skipped below.
				Long[] times = new Long[countTags(line)]; //标签总数

				/* lrc */
				times[0] = parseTimeMillis(line.substring(timeOpen + 1,
						timeClose));
				if (times[0] == -1)
					return "";
				// Example: [00:01.50][00:03.00]Hello sizes times to 3 and fills 1500 and 3000. The
				// loop stops when line is Hello, and two entries with those times are built from
				// Hello.
				int i = 1; //次标签

				while (timeOpen == 0 && timeClose != -1) {
					line = line.substring(timeClose + 1);

					timeOpen = line.indexOf("["); //重置起始位置
					timeClose = line.indexOf("]");

					if (timeClose != -1) { //次标签提取
						times[i] = parseTimeMillis(line.substring(timeOpen + 1,
								timeClose));
						if (times[i] == -1)
							return ""; //有异常就提前结束该行的解析
						i++;
					}
				}

				// A fresh ParsedLine per tag, so each entry holds its own time.
				ParsedLine parsedLine = new ParsedLine();
				for (int index = 0; index < times.length; index++) {
					if (times[index] == null)
						continue;

					parsedLine.setTime(times[index].intValue());
					parsedLine.parse(line);
					entries.add(parsedLine);
					parsedLine = new ParsedLine();
				}
				return line;
			}
		} catch (Exception e) {
			return ""; //解析失败
		}
		return "";
	}

	/***
	 * count how many tags the line contains
	 * 
	 * @param line
	 * @return
	 */
	private int countTags(String line) {
		// Takes the larger piece count from splitting on [ and on ].
		int count = 0;
		String[] splitOpen = line.split("\\Q[\\E");
		String[] splitClose = line.split("\\Q]\\E");

		if (splitOpen.length == 0 && splitClose.length == 0) {
			count = 1;
		} else if (splitOpen.length > splitClose.length) {
			count = splitOpen.length;
		} else {
			count = splitClose.length;
		}
		return count;
	}

	//将mm:ss.ff转为毫秒
	public long parseTimeMillis(String time) {
		// Any malformed part, such as a missing colon, yields -1, which makes parseLine drop the
		// line.
		try {
			String[] tempTime = time.split(":");
			int minute = Integer.parseInt(tempTime[0]);
			String[] tempArr = tempTime[1].split("\\.");
			int second = Integer.parseInt(tempArr[0]);
			int millisecond = 0;
			if (tempArr.length > 1) {
				millisecond = Integer.parseInt(tempArr[1]);
			}
			// The fraction counts hundredths: .50 adds 500 ms but .5 only 50; 01:02.30 gives 60000
			// + 2000 + 300 = 62300.
			long allTime = minute * 60 * 1000
					+ second * 1000 + millisecond * 10;

			return allTime;
		} catch (Exception e) {
			return -1; //解析失败
		}
	}

	/**
	 * Orders by ascending getTime; Collections.sort is stable, so equal times keep their insertion
	 * order.
	 */
	private class TimeComparator implements Comparator<ParsedLine> {
		public TimeComparator() {
		}

		public int compareEntries(ParsedLine line1, ParsedLine line2) {
			return compareTimes(line1, line2);
		}

		private int compareTimes(ParsedLine line1, ParsedLine line2) {
			//line1 line2 referred to be compared
			if (line1.getTime() < line2.getTime()) {
				return -1;
			} else if (line1.getTime() > line2.getTime()) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int compare(ParsedLine arg0, ParsedLine arg1) {
			return compareEntries(arg0, arg1);
		}
	}

	public String parseLrc(BufferedReader bufferedReader) {
		try {
			// entries is replaced on each call, but parsedText is not reset, so repeated calls
			// keep appending to it.
			entries = new Vector<ParsedLine>();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				String decodedLine = DesCrypto.decrypt(line,
						AppConfig.secondaryKey);
				parsedText += decodedLine + "\r\n";
				// A line ending in * is still appended but ends the loop; a failed decryption
				// gives an empty line, which parseLine ignores.
				if (!decodedLine.endsWith("*")) {
					parseLine(decodedLine);
				} else {
					break;
				}
			}
			Collections.sort(entries, new TimeComparator());
		} catch (Exception e) {
			parsedText = "";
			e.printStackTrace();
		}
		return parsedText;
	}
}
