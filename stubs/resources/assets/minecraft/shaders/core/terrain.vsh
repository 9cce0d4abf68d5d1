// Stand-in for Minecraft's terrain vertex shader: BLOCK vertices placed by their ChunkSection block.
#version 330

layout(std140) uniform ChunkSection {
    mat4 ModelViewMat;
    ivec3 ChunkPosition;
    float ChunkVisibility;
    ivec2 TextureSize;
};

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

out vec4 vertexColor;

void main() {
    gl_Position = ModelViewMat * vec4(Position + vec3(ChunkPosition), 1.0);
    float light = clamp(float(max(UV2.x, UV2.y)) / 240.0, 0.0, 1.0);
    vertexColor = vec4(Color.rgb * light, Color.a * ChunkVisibility);
}
