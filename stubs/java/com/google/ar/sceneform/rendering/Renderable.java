/* Stand-in for Sceneform's Renderable (Sceneform, a renderer, is not served): what a node shows. */
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
}
