package app.transfer3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every operation except pause and clear may throw IOException. TransferFactory sets the
 * destination before handing a transfer out.
 */
public interface Transfer2 {
    void setMethod(String method) throws IOException;
    void setHeader(String header, String value) throws IOException;
    String getHeader(String header) throws IOException;
    void setDestination(String destination) throws IOException;
    void uploadFile(File file, long fileSize, String fieldName, String fileName) throws IOException;
    void uploadStream(InputStream inputStream, long chunkSize) throws IOException;
    void pause();
    void clear();
    void execute() throws IOException;
    int getStatusCode() throws IOException;
    long getLength() throws IOException;
    String getResponse() throws IOException;
    void close() throws IOException;

    InputStream getInputStream() throws IOException;
}
