import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Unpacks a library's classes into the class output folder with its references to the old Android support
 * library moved to AndroidX, the way Android's build does for such libraries (caldroid is one).
 * CaldroidFragment.onDetach also loses its reflective reset of the support library's private
 * mChildFragmentManager field: AndroidX keeps that field and fails on the next detach when it is null.
 * Usage: java -cp asm.jar:asm-commons.jar Jetify.java classes.jar classes-folder
 */
public class Jetify {
    static final String[][] MOVES = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/app/", "androidx/fragment/app/"},
            {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
    };

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] move : MOVES) {
                    if (name.startsWith(move[0])) return move[1] + name.substring(move[0].length());
                }
                return name;
            }
        };
        try (ZipFile in = new ZipFile(args[0])) {
            for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(in.getInputStream(entry)).accept(new DetachFix(new ClassRemapper(writer, remapper)), 0);
                Path out = Path.of(args[1], entry.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }

    static class DetachFix extends ClassVisitor {
        private String owner;
        private String superName;

        DetachFix(ClassVisitor next) {
            super(Opcodes.ASM9, next);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            owner = name;
            this.superName = superName;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (!owner.equals("com/roomorama/caldroid/CaldroidFragment") || !name.equals("onDetach")) return method;
            method.visitCode();
            method.visitVarInsn(Opcodes.ALOAD, 0);
            method.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onDetach", "()V", false);
            method.visitInsn(Opcodes.RETURN);
            method.visitMaxs(1, 1);
            method.visitEnd();
            return null;
        }
    }
}
