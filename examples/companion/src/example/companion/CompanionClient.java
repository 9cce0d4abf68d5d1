package example.companion;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.brivono.onix.client.OnixCoreApi;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.resources.Identifier;

/**
 * An example companion of Onix: the shader mod's side of {@link OnixCoreApi}. It pauses culling during its
 * shadow passes, answers whether a shader pack is in use, and asks for its post effect. The command
 * {@code /companion shadow-pass on|off|throw}, {@code shader-pack on|off}, {@code effect on|off} stands for
 * the shader mod's own state changing.
 */
public class CompanionClient implements ClientModInitializer {
    private static final Identifier EFFECT = Identifier.fromNamespaceAndPath("onix-companion", "post/outline");
    private static volatile String shadowPass = "off";
    private static volatile boolean packInUse;

    @Override
    public void onInitializeClient() {
        OnixCoreApi.enableShaderIntegration("onix-companion", () -> {
            if (shadowPass.equals("throw")) throw new IllegalStateException("shadow pass state unknown");
            return shadowPass.equals("on");
        });
        OnixCoreApi.registerShaderPackQuery("onix-companion", () -> packInUse);
        OnixCoreApi.setCompanionPostEffect(EFFECT);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(literal("companion")
                .then(literal("shadow-pass").then(set("on", () -> shadowPass = "on"))
                        .then(set("off", () -> shadowPass = "off")).then(set("throw", () -> shadowPass = "throw")))
                .then(literal("shader-pack").then(set("on", () -> packInUse = true)).then(set("off", () -> packInUse = false)))
                .then(literal("effect").then(set("on", () -> OnixCoreApi.setCompanionPostEffect(EFFECT)))
                        .then(set("off", () -> OnixCoreApi.setCompanionPostEffect(null))))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> set(String value, Runnable change) {
        return literal(value).executes(context -> {
            change.run();
            return 1;
        });
    }
}
