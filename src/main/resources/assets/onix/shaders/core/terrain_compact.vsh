// Onix compact terrain vertex shader: 16-byte vertices (position (p + 8) * 2048 as RGB16_UNORM, colour RGBA8,
// UV0 RG16_UNORM, UV2 RG8_UINT), each draw of a multidraw placed by its row of the section table.
#version 460

layout(std140) uniform OnixChunkGlobal {
    mat4 ModelViewMat;
    ivec2 AtlasSize;
};

// One row a draw, in multidraw order: section origin x, y, z and the visibility's float bits.
layout(std140) uniform OnixSectionTable {
    ivec4 Sections[1024];
};

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in uvec2 UV2;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    ivec4 section = Sections[gl_DrawID];
    // UNORM reads q / 65535; the block position is q / 2048 - 8.
    vec3 position = Position * (65535.0 / 2048.0) - 8.0;
    gl_Position = ModelViewMat * vec4(position + vec3(section.xyz), 1.0);
    float light = clamp(float(max(UV2.x, UV2.y)) / 240.0, 0.0, 1.0);
    vertexColor = vec4(Color.rgb * light, Color.a * intBitsToFloat(section.w));
    texCoord0 = UV0;
}
