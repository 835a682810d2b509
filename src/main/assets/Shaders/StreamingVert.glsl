#version 300 es

layout(location = 0) in vec3 a_position;
layout(location = 1) in float a_value;

uniform vec3 u_modelPosition;
uniform vec3 u_modelScale;

void main() {
    vec3 position = vec3(a_position.x, a_value, a_position.z);
    gl_Position = vec4(position * u_modelScale + u_modelPosition, 1.0);
}
