/*
 * Stand-in for the phone's standby screen, part two (part one is com.sonyericsson.lcdui.IdleItem).
 * On the phone, Display.setCurrent(null) sends the MIDlet to the background and the standby
 * screen, with the MIDlet's standby item, comes back; MicroEmulator's Display ignores a null.
 * This Java agent (-javaagent, see run.sh and the pom) patches MicroEmulator's Display so that
 * setCurrent(null) calls IdleItem.toStandby(display) instead.
 */
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class StandbyAgent implements ClassFileTransformer {
    private static final String DISPLAY = "javax/microedition/lcdui/Display";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new StandbyAgent());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!DISPLAY.equals(name)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
                if (!method.equals("setCurrent") || !desc.equals("(Ljavax/microedition/lcdui/Displayable;)V")) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitCode() {
                        super.visitCode();
                        Label shown = new Label();
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitJumpInsn(Opcodes.IFNONNULL, shown);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/sonyericsson/lcdui/IdleItem", "toStandby",
                                "(L" + DISPLAY + ";)V");
                        mv.visitInsn(Opcodes.RETURN);
                        mv.visitLabel(shown);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
