import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Writes the few android-all classes whose hidden members clash with the app's own, without those members, into the
 * class output folder, which the compilers read before android-all (the build removes them before anything runs). android-all makes the hidden int Context.getUserId() public,
 * while the app's activities declare String getUserId(); the real SDK has no such member. Only compiling uses it.
 * Usage: java -cp asm.jar HiddenApi.java android-all.jar classes-folder
 */
public class HiddenApi {
    static final String[] CLASSES = {"android/content/Context", "android/content/ContextWrapper"};

    public static void main(String[] args) throws Exception {
        try (ZipFile in = new ZipFile(args[0])) {
            for (String name : CLASSES) {
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(in.getInputStream(in.getEntry(name + ".class"))).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                        if (method.equals("getUserId") && desc.equals("()I")) return null;
                        return super.visitMethod(access, method, desc, signature, exceptions);
                    }
                }, 0);
                Path out = Path.of(args[1], name + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
