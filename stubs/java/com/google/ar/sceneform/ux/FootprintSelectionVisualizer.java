/* Stand-in for Sceneform's FootprintSelectionVisualizer (Sceneform, a renderer, is not served): draws nothing. */
package com.google.ar.sceneform.ux;

public class FootprintSelectionVisualizer implements SelectionVisualizer {
}
