package sr.daiv.bits.nce;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import bookserver.UnitZips;
import sr.daiv.AppConfig;

/**
 * Test helper: puts a unit's files under AppConfig.cacheDir, as a finished download and unzip
 * leave them, for the tests of the screens that need a unit on disk.
 */
final class TestUnits {

    /** AppConfig.cacheDir is fixed once per test JVM, so each test starts by emptying it. */
    static void clear() throws IOException {
        File dir = new File(AppConfig.cacheDir);
        if (dir.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    static void install(String unitZip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(UnitZips.unitZip(unitZip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(AppConfig.cacheDir, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
