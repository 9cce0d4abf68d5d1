// Onix terrain fragment shader for the multidraw and compact pipelines: the vertex colour, cut out below
// ALPHA_CUTOUT when the base pipeline defines it.
#version 460

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
#ifdef ALPHA_CUTOUT
    if (vertexColor.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    fragColor = vertexColor;
}
