/*
 * Reads a zip archive by adding a ZipInputStream to the data stream and turning each zip entry
 * into an ArchiveEntry.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive extends AbstractArchive<ZipInputStream> {

    public ZipArchive(DataStream dataStream) {
        super(dataStream.append(ZipInputStream::new));
    }

    @Override
    protected ArchiveEntry nextEntry(ZipInputStream inputStream) throws IOException {
        final ZipEntry zipEntry = inputStream.getNextEntry();
        if (zipEntry == null) {
            return null;
        } else {
            // Zip entries carry no Unix mode here, so fixed octal modes are used: 0500 gives
            // directories owner read and execute, and 0400 gives files owner read only.
            return new ArchiveEntry(zipEntry.getName(), zipEntry.isDirectory(), 
                    zipEntry.isDirectory() ? 0500 : 0400);
        }
    }

}
