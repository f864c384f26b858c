/*
 * getCopy returns only the bytes read so far through the wrapper. It stays empty until the body is
 * consumed and is partial after a partial read, and the whole body is held in memory.
 */
package welnevan.log.model;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Hands out one input stream that keeps a copy of every byte read through it.
 */
public class HttpServletRequestCopier extends HttpServletRequestWrapper {

    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private ServletInputStream inputStream;

    public HttpServletRequestCopier(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Created lazily on the first call and then reused, so every caller shares one position in
        // the body.
        if (inputStream == null) {
            inputStream = new CopyingInputStream(getRequest().getInputStream());
        }
        return inputStream;
    }

    public byte[] getCopy() {
        // Each call returns a new array of the bytes held so far.
        return copy.toByteArray();
    }

    private class CopyingInputStream extends ServletInputStream {
        private final ServletInputStream source;

        CopyingInputStream(ServletInputStream source) {
            this.source = source;
        }

        @Override
        public int read() throws IOException {
            int b = source.read();
            if (b != -1) {
                // write(int) keeps only the low byte, which is the whole value for 0 to 255.
                copy.write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = source.read(buffer, offset, length);
            // A return of -1 at the end, or of 0, copies nothing.
            if (n > 0) {
                copy.write(buffer, offset, n);
            }
            return n;
        }

        @Override
        public boolean isFinished() {
            // State checks and the read listener pass straight through to the source.
            return source.isFinished();
        }

        @Override
        public boolean isReady() {
            return source.isReady();
        }

        @Override
        public void setReadListener(ReadListener listener) {
            source.setReadListener(listener);
        }
    }
}
