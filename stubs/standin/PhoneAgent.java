/*
 * Stand-in for things the phone does and MicroEmulator doesn't, as a Java agent (-javaagent,
 * see run.sh and the pom) that patches some of MicroEmulator's classes as they load:
 * - Display.setCurrent(null) sends the MIDlet to the background, and the standby screen with the
 *   MIDlet's standby item comes back (part one of that stand-in is com.sonyericsson.lcdui.IdleItem):
 *   MicroEmulator's Display ignores a null, so the patched one calls IdleItem.toStandby(display).
 * - The screen that Display.setCurrent replaces is told it is hidden before the next one is told it
 *   is shown, as on the phone, where a MIDlet sent to the background and brought straight back ends
 *   shown: MicroEmulator's queues the hide notice behind the show notice.
 * - An HTTP reply with an error status still hands its body to openInputStream, as the phone's
 *   HttpConnection does: MicroEmulator's throws, so the patched one reads the error body.
 * - CustomItem.invalidate() has the standby screen lay the item out again (IdleItem.invalidated);
 *   MicroEmulator's only repaints the owner, which a standby item has none of.
 * - Manager.createPlayer("capture://video") gives the phone's camera (standin.Camera).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class PhoneAgent implements ClassFileTransformer {
    private static final String DISPLAY = "javax/microedition/lcdui/Display";
    private static final String HTTP = "org/microemu/cldc/http/Connection";
    private static final String ITEM = "javax/microedition/lcdui/CustomItem";
    private static final String SHOW = "javax/microedition/lcdui/Display$1";
    private static final String MEDIA = "javax/microedition/media/Manager";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new PhoneAgent());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (HTTP.equals(name)) {
            return callInstead(bytes, "openInputStream", "java/net/URLConnection", "getInputStream", "inputOf",
                    "(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        }
        if (SHOW.equals(name)) {
            return callInstead(bytes, "run", "org/microemu/device/ui/EventDispatcher", "put", "now",
                    "(Ljava/lang/Object;Ljava/lang/Runnable;)V");
        }
        if (MEDIA.equals(name)) {
            return cameraFirst(bytes);
        }
        if (ITEM.equals(name)) {
            return callFirst(bytes, "invalidate", "()V", "invalidated", "(L" + ITEM + ";)V", false);
        }
        if (!DISPLAY.equals(name)) {
            return null;
        }
        return callFirst(bytes, "setCurrent", "(Ljavax/microedition/lcdui/Displayable;)V", "toStandby",
                "(L" + DISPLAY + ";)V", true);
    }

    /**
     * Makes the method start with a call of IdleItem's static hook with this; where onlyForNull is
     * set, only when the first argument is null, and the method then returns.
     */
    private static byte[] callFirst(byte[] bytes, final String method, final String desc, final String hook,
            final String hookDesc, final boolean onlyForNull) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String d, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, d, signature, exceptions);
                if (!name.equals(method) || !d.equals(desc)) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitCode() {
                        super.visitCode();
                        Label after = new Label();
                        if (onlyForNull) {
                            mv.visitVarInsn(Opcodes.ALOAD, 1);
                            mv.visitJumpInsn(Opcodes.IFNONNULL, after);
                        }
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/sonyericsson/lcdui/IdleItem", hook, hookDesc);
                        if (onlyForNull) {
                            mv.visitInsn(Opcodes.RETURN);
                            mv.visitLabel(after);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * The phone's camera (standin.Camera): Manager.createPlayer(locator) first asks
     * Camera.forLocator and returns its player for "capture://video"; MicroEmulator's own code
     * answers every other locator.
     */
    private static byte[] cameraFirst(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
                if (!method.equals("createPlayer") || !desc.startsWith("(Ljava/lang/String;)")) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitCode() {
                        super.visitCode();
                        Label other = new Label();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "standin/Camera", "forLocator",
                                "(Ljava/lang/String;)Ljavax/microedition/media/Player;");
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitJumpInsn(Opcodes.IFNULL, other);
                        mv.visitInsn(Opcodes.ARETURN);
                        mv.visitLabel(other);
                        mv.visitInsn(Opcodes.POP);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /** The body of the reply, also when its status is an error (patched into the HTTP connection). */
    public static InputStream inputOf(URLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            InputStream error = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getErrorStream() : null;
            if (error == null) {
                throw e;
            }
            return error;
        }
    }

    /** The hide notice, run at once on the display's event thread (patched into setCurrent's show notice). */
    public static void now(Object dispatcher, Runnable hide) {
        hide.run();
    }

    /** Has the method "where" call this class's static hook, with the same arguments, in place of calledOwner.called. */
    private static byte[] callInstead(byte[] bytes, final String where, final String calledOwner, final String called,
            final String hook, final String hookDesc) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
                if (!method.equals(where)) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                        if (name.equals(called) && owner.equals(calledOwner)) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "standin/PhoneAgent", hook, hookDesc);
                        } else {
                            super.visitMethodInsn(opcode, owner, name, desc);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
