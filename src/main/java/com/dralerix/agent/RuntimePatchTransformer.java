/*
 * Rewrites four launcher and JDK methods while their classes load, so that each method first asks
 * the agent's hooks for an answer. A class named in the switch is read into an ASM tree, and the
 * method mapped to it is patched. The class's module is then made to read the hooks' module, and
 * the tree is written back. Any failure leaves the class as loaded. guard builds the shared "call
 * the hook, return its answer unless null" prologue, and list turns slot numbers into ALOAD
 * instructions for it.
 */
package com.dralerix.agent;

import static org.objectweb.asm.Opcodes.*;

import java.lang.instrument.*;
import java.security.ProtectionDomain;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

final class RuntimePatchTransformer implements ClassFileTransformer {
    private static final String HOOKS = "com/dralerix/agent/RuntimeTransformationHooks";
    private final Instrumentation instrumentation;

    RuntimePatchTransformer(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Returning null for any other class keeps its bytes unchanged. String.valueOf turns a
        // null class name into "null" so the switch can take it.
        String target = switch (String.valueOf(className)) {
            case "net/neoforged/fml/loading/moddiscovery/locators/JarInJarDependencyLocator" -> "loadResourceFromModFile";
            case "cpw/mods/cl/ModuleClassLoader" -> "readerToClass";
            case "java/lang/module/Resolver" -> "checkExportSuppliers";
            case "net/neoforged/accesstransformer/parser/AccessTransformerList" -> "getTransformersForTarget";
            default -> null;
        };
        if (target == null) return null;
        try {
            ClassNode node = new ClassNode();
            // Flags 0 keep the class's own frames. COMPUTE_MAXS below does not recompute frames,
            // so every jump target inserted here carries its own FrameNode.
            new ClassReader(bytes).accept(node, 0);
            for (MethodNode method : node.methods) {
                if (!method.name.equals(target)) continue;
                InsnList code = method.instructions;
                switch (target) {
                    case "loadResourceFromModFile" -> {
                        // The locator class's own digest becomes the index fingerprint, so a
                        // changed locator class stops the saved jar-in-jar index from being
                        // served.
                        DralerixAgent.setTargetFingerprint(RuntimeTransformationHooks.digest(bytes));
                        // Slots 1 and 2 hold the IModFile and the Path. The hook receives
                        // modFile.getFilePath() and the path, so guard counts two values and
                        // builds (Object;Object;)Object.
                        guard(method, "com/dralerix/agent/EarlyJarInJarHooks", 1, new MethodInsnNode(INVOKEINTERFACE,
                                "net/neoforged/neoforgespi/locating/IModFile", "getFilePath", "()Ljava/nio/file/Path;"), 2);
                    }
                    case "readerToClass" -> {
                        for (AbstractInsnNode instruction : code.toArray()) {
                            // The instance call had this, bytes, name and context on the stack.
                            // The static replacement consumes the same four values, with the
                            // loader as its Object argument.
                            if (instruction instanceof MethodInsnNode call && call.name.equals("maybeTransformClassBytes")) {
                                code.set(call, new MethodInsnNode(INVOKESTATIC, HOOKS, call.name, "(Ljava/lang/Object;[BLjava/lang/String;Ljava/lang/String;)[B"));
                            }
                        }
                    }
                    case "getTransformersForTarget" -> {
                        LabelNode targeted = new LabelNode();
                        // The prologue returns a new empty HashMap without scanning when
                        // this.containsClassTarget(type) is false, and otherwise jumps to the
                        // original body. F_SAME states the entry locals with an empty stack.
                        code.insert(list(0, 1, new MethodInsnNode(INVOKEVIRTUAL, className, "containsClassTarget", "(Lorg/objectweb/asm/Type;)Z"),
                                new JumpInsnNode(IFNE, targeted), new TypeInsnNode(NEW, "java/util/HashMap"), new InsnNode(DUP),
                                new MethodInsnNode(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V"), new InsnNode(ARETURN),
                                targeted, new FrameNode(F_SAME, 0, null, 0, null)));
                    }
                    case "checkExportSuppliers" -> {
                        for (AbstractInsnNode instruction : code.toArray()) {
                            // A graph whose check throws never reaches a RETURN, so only graphs
                            // that passed get recorded.
                            if (instruction.getOpcode() == RETURN) {
                                code.insertBefore(instruction, list(1, new MethodInsnNode(INVOKESTATIC, HOOKS, "exportSuppliersChecked", "(Ljava/lang/Object;)V")));
                            }
                        }
                        // guard runs after the loop so that the RETURN it adds for a cache hit is
                        // not preceded by the recording call.
                        guard(method, HOOKS, 1);
                    }
                }
            }
            // The patched code calls into the hooks' module, so a named module must read it.
            // ModuleClassLoader's package is also opened to that module so the hook can make
            // maybeTransformClassBytes accessible by reflection.
            if (module != null && module.isNamed()) {
                Set<Module> hooks = Set.of(DralerixAgent.hooksModule());
                instrumentation.redefineModule(module, hooks, Map.of(), target.equals("readerToClass") ? Map.of("cpw.mods.cl", hooks) : Map.of(), Set.of(), Map.of());
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (Throwable throwable) {
            // Returning null lets the class load unpatched instead of failing.
            System.err.println("[Dralerix Agent] " + className + " left unpatched: " + throwable);
            return null;
        }
    }

    private static InsnList list(Object... instructions) {
        InsnList list = new InsnList();
        // An Integer becomes an ALOAD of that slot; anything else must already be an instruction.
        for (Object instruction : instructions) list.add(instruction instanceof Integer slot ? new VarInsnNode(ALOAD, slot) : (AbstractInsnNode) instruction);
        return list;
    }

    private static void guard(MethodNode method, String owner, Object... arguments) {
        LabelNode original = new LabelNode();
        Type result = Type.getReturnType(method.desc);
        // Each Integer is one argument to the hook. A non-Integer, such as the getFilePath call,
        // only changes a value already pushed and is not counted.
        long values = Arrays.stream(arguments).filter(Integer.class::isInstance).count();
        InsnList entry = list(arguments);
        // The hook has the patched method's name and returns Object, and its result is duplicated.
        // A non-null copy is cast to the return type (or popped for void) and returned. At
        // original, the null copy is still on the stack, as F_SAME1 states, and is popped before
        // the unchanged body runs.
        entry.add(list(new MethodInsnNode(INVOKESTATIC, owner, method.name, "(" + "Ljava/lang/Object;".repeat((int) values) + ")Ljava/lang/Object;"),
                new InsnNode(DUP), new JumpInsnNode(IFNULL, original), result.getSort() == Type.VOID ? new InsnNode(POP) : new TypeInsnNode(CHECKCAST, result.getInternalName()),
                new InsnNode(result.getOpcode(IRETURN)), original, new FrameNode(F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"}), new InsnNode(POP)));
        method.instructions.insert(entry);
    }
}
