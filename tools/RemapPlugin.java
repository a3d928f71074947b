/*
 * Copies the zip at the first argument path to the second, rewriting each class file through an
 * ASM remapper while other entries pass through byte for byte; only entry names carry over, not
 * times or other entry metadata.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Rewrites the published kotlin-android-extensions jar (built for kotlin-compiler-embeddable) for the plain compiler
 *  that kotlin-maven-plugin runs: org/jetbrains/kotlin/com/intellij/... becomes com/intellij/... */
public class RemapPlugin {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // For example, org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and names without the prefix are returned
                // unchanged.
                return name.startsWith(FROM) ? "com/intellij/" + name.substring(FROM.length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 means frames and max stack values are not recomputed, so the
                    // existing ones are written back with only names remapped.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(w, remapper), 0);
                    data = w.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
    }
}
