// Build helper: copies the classes (and Kotlin module files) inside each AAR's classes.jar into a
// class output folder, since Maven puts no AAR on a class path. Arguments: the folder, then the
// AARs as one path list.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class CopyAarClasses {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) {
            if (aar.isBlank()) continue;
            try (ZipFile archive = new ZipFile(aar)) {
                ZipEntry classes = archive.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(archive.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory() || entry.getName().endsWith("MANIFEST.MF")) continue;
                        Path out = target.resolve(entry.getName());
                        Files.createDirectories(out.getParent());
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
