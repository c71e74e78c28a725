// Build helper: Maven puts no AAR on a class path, so this copies the classes of each AAR in a
// folder (its classes.jar) into a class output folder. Usage: java UnpackAar.java AARS OUTPUT [SKIP]
// where AARs that also lie in the folder SKIP are left out.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAar {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            if (args.length > 2 && new File(args[2], aar.getName()).isFile()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                        File target = new File(args[1], entry.getName());
                        target.getParentFile().mkdirs();
                        Files.copy(jar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
