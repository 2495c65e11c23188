/*
 * Reads a gzip-compressed tar archive by stacking decoders on the data stream and turning each tar
 * entry into an ArchiveEntry.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class TgzArchive extends AbstractArchive<TarInputStream> {

    public TgzArchive(DataStream dataStream) {
        // Order matters: the raw bytes are gunzipped first, and only that output is parsed as tar.
        super(dataStream.append(GZIPInputStream::new).append(TarInputStream::new));
    }

    @Override
    protected ArchiveEntry nextEntry(TarInputStream inputStream) throws IOException {
        final TarEntry tarEntry = inputStream.getNextEntry();
        if (tarEntry == null) {
            return null;
        } else {
            // Unlike ZipArchive, the permission bits come from the tar header's own mode field.
            return new ArchiveEntry(tarEntry.getName(), tarEntry.isDirectory(), tarEntry.getHeader().mode);
        }
    }

}
