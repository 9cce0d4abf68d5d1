// Onix multidraw terrain vertex shader: vanilla BLOCK vertices (28 bytes), each draw of a multidraw placed by
// its row of the section table.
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
in ivec2 UV2;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    ivec4 section = Sections[gl_DrawID];
    gl_Position = ModelViewMat * vec4(Position + vec3(section.xyz), 1.0);
    float light = clamp(float(max(UV2.x, UV2.y)) / 240.0, 0.0, 1.0);
    vertexColor = vec4(Color.rgb * light, Color.a * intBitsToFloat(section.w));
    texCoord0 = UV0;
}
