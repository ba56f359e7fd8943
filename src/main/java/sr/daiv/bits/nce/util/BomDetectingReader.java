/*
 * Reads an InputStream as characters, taking the charset from a leading Unicode byte order mark
 * and falling back to the given default. initDelegate builds the real InputStreamReader lazily, on
 * the first read or close. It consumes the mark's bytes and pushes back any bytes read past it, so
 * the delegate sees them.
 */
package sr.daiv.bits.nce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;

public class BomDetectingReader extends java.io.Reader {

	/**
	 * Null until initDelegate runs; after that every read and close goes to it, and later
	 * initDelegate calls return at once.
	 */
	InputStreamReader delegate = null;
      
        /**
	 * BOM is 4 bytes max.
	 */
	PushbackInputStream pushbackStream;
      
        String defaultCharset;
      
        public BomDetectingReader(InputStream inputStream, String defaultCharset) {
                this.pushbackStream = new PushbackInputStream(inputStream, 4);
                this.defaultCharset = defaultCharset;
        }
      
        protected void initDelegate() throws IOException {
                if (delegate != null) {
                        return;
                }
                String charsetName;
                byte bom[] = new byte[4]; // 4 bytes max
                int n = pushbackStream.read(bom, 0, bom.length);
                int unread;
                // The UTF-32LE mark begins with the UTF-16LE mark FF FE, so it must be tested
                // first or such text would decode as UTF-16LE. Example: input EF BB BF 41 gives n
                // = 4, UTF-8 and unread = 1, so bom[3] (0x41) is pushed back and read as the first
                // character.
                if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
                        charsetName = "UTF-32BE";
                        unread = n - 4;
                } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
                        charsetName = "UTF-32LE";
                        unread = n - 4;
                } else if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
                        charsetName = "UTF-8";
                        unread = n - 3;
                } else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
                        charsetName = "UTF-16BE";
                        unread = n - 2;
                } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
                        charsetName = "UTF-16LE";
                        unread = n - 2;
                } else {
                        // Unicode BOM mark not found, unread all bytes
                        charsetName = defaultCharset;
                        unread = n;
                }
                // On an empty stream n is -1, which leaves unread at -1, so nothing is pushed
                // back.
                if (unread > 0)
                	pushbackStream.unread(bom, (n - unread), unread);
      
                // With no mark and a null default, InputStreamReader uses the platform default
                // charset.
                if (charsetName == null)
                        delegate = new InputStreamReader(pushbackStream);
                else
                        delegate = new InputStreamReader(pushbackStream, charsetName);
        }
      
        @Override
        public void close() throws IOException {
                initDelegate();
                delegate.close();
        }
      
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
                initDelegate();
                return delegate.read(cbuf, off, len);
        }
}
