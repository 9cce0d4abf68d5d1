// Stand-in for Blaze3D's ColorTargetState: how a pipeline writes one colour target.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(boolean blend) {
}
