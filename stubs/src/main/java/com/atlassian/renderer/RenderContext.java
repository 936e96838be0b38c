// Stand-in for the Atlassian renderer API RenderContext.
package com.atlassian.renderer;

public class RenderContext {
}
