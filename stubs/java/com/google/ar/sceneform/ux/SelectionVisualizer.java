/* Stand-in for Sceneform's SelectionVisualizer (Sceneform, a renderer, is not served): shows which node is selected. */
package com.google.ar.sceneform.ux;

public interface SelectionVisualizer {
}
