import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * kotlin-android-extensions.jar is built for kotlin-compiler-embeddable (IntelliJ classes
 * relocated to org.jetbrains.kotlin.com.intellij) but kotlin-maven-plugin runs the plain
 * kotlin-compiler (com.intellij). This undoes the relocation.
 * It also turns AndroidComponentRegistrar.Companion.reportRemovedError(...) into a no-op:
 * since Kotlin 1.8 the plugin still works but reports "no longer supported" as an ERROR.
 * Usage: java -cp asm.jar:asm-commons.jar Relocate.java in.jar out.jar
 */
public class Relocate {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/", TO = "com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        Path out = Paths.get(args[1]);
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor cv = new ClassVisitor(Opcodes.ASM9, writer) {
                        @Override public MethodVisitor visitMethod(int access, String name, String desc,
                                                                   String sig, String[] exc) {
                            MethodVisitor mv = super.visitMethod(access, name, desc, sig, exc);
                            if (!name.equals("reportRemovedError")) return mv;
                            mv.visitCode();          // new body: return;
                            mv.visitInsn(Opcodes.RETURN);
                            mv.visitMaxs(0, 2);
                            mv.visitEnd();
                            return null;             // drop the original body
                        }
                    };
                    reader.accept(new ClassRemapper(cv, remapper), 0);
                    bytes = writer.toByteArray();
                }
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(bytes);
                zout.closeEntry();
            }
        }
    }
}
