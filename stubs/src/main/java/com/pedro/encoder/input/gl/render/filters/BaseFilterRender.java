// Stand-in for RootEncoder's BaseFilterRender (a GL filter): the type a beauty engine hands to the GL interface.
package com.pedro.encoder.input.gl.render.filters;

public class BaseFilterRender {
}
