// Stand-in for Blaze3D's ShaderDefines: a pipeline's shader defines (name to value) and flags.
package com.mojang.blaze3d.shaders;

import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
}
