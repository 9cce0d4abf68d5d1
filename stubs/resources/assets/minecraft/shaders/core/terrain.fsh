// Stand-in for Minecraft's terrain fragment shader: the vertex colour, cut out below ALPHA_CUTOUT.
#version 330

in vec4 vertexColor;

out vec4 fragColor;

void main() {
#ifdef ALPHA_CUTOUT
    if (vertexColor.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    fragColor = vertexColor;
}
